/*
 * Holds one MIME type string for each share type name, and shareWithSystem reads it by key, so
 * typeObj["pdf"] gives "application/pdf". The constructor copies its arguments, in order, into
 * non-null fields.
 */
package uts.sdk.modules.jaggerShare

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class TypeMap(
	 text: String,
  image: String,
	video: String,
  audio: String,
	pdf: String,
	word: String,
  file: String,
):UTSObject(){

  @JsonNotNull
  var text: String
  @JsonNotNull
  var image: String
  @JsonNotNull
  var video: String
	@JsonNotNull
	var audio: String
	@JsonNotNull
	var pdf: String
	@JsonNotNull
	var word: String
	@JsonNotNull
	var file: String

	init{
	  this.text = text
	  this.image = image
	  this.video = video
	  this.audio = audio
	  this.pdf = pdf
	  this.word = word
	  this.file = file
	}
}
