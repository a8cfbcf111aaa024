/*
 * Shares text or a file through the Android system chooser and reports the outcome through
 * optional success, fail and complete callbacks. A type name from typeArr picks a MIME type from
 * typeObj. "text" sends the summary as plain text, and every other type sends the file at path as
 * a content URI.
 */
package uts.sdk.modules.jaggerShare

import android.content.Intent
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA
import java.io.File

val UniErrorSubject = "jagger-share"

val MyAPIErrors = Map<Number, String>(
  _uA(
    _uA(9010001, "请指定分享的文本内容"),
    _uA(9010002, "文件路径错误")
  )
)

val typeArr: UTSArray<String> = _uA("text", "image", "video", "audio", "pdf", "word", "file")

val typeObj = TypeMap(
  "text/plain",
	"image/*",
  "video/*",
	"audio/*",
	"application/pdf",
	"application/msword",
	"*/*",
)

fun shareWithSystem(options: ShareOption){
	val activity = UTSAndroid.getUniActivity()!!;
	val intent = Intent(Intent.ACTION_SEND);

	var type = options.type ?: "";
	if(type == "" || !typeArr.includes(type)){
		type = "file";
	};

	intent.setType((typeObj[type] as String?) ?: "*/*");

	if(type == "text"){
		if(options.summary == null || options.summary == ""){
			// Each early return calls fail and then complete, so complete runs on every path.
			options.fail?.invoke(ShareFailImpl(9010001));
			options.complete?.invoke();
			return;
		};
		intent.putExtra(Intent.EXTRA_TEXT,options.summary);
	}else{
		if(options.path == null || options.path == ""){
			options.fail?.invoke(ShareFailImpl(9010002));
			options.complete?.invoke();
			return;
		}
		val file = File(options.path!!);
		if (!file.exists()){
			options.fail?.invoke(ShareFailImpl(9010002));
			options.complete?.invoke();
			return;
		}
		val uri = UTSAndroid.getFileProviderUri(file);
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	}

	// success fires as soon as the chooser starts, not when the user finishes sharing.
	activity.startActivity(Intent.createChooser(intent,options.title ?: "Share"));
	options.success?.invoke();
	options.complete?.invoke();
}

/**
 * Adapts the JSON-object options into a ShareOption whose callbacks forward to the given ones.
 */
fun shareWithSystemByJs(options: ShareOptionJSONObject){
  shareWithSystem(ShareOption(
	  options.type,
	  options.title,
	  options.summary,
	  options.path,
	  fun () {
      options.success?.invoke();
	  },
	  fun (err: ShareFail) {
      options.fail?.invoke(err);
	  },
	  fun () {
      options.complete?.invoke();
	  }
  ))
}
