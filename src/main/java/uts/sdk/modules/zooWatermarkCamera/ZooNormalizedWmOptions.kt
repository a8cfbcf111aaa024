/*
 * Carries one complete set of watermark camera options as a UTS object. Each constructor argument
 * is copied into an open, mutable, non-null property of the same name, and every property is
 * marked @JsonNotNull. The class only stores values: it does no parsing, range checks or
 * defaulting beyond its parameter defaults.
 */
package uts.sdk.modules.zooWatermarkCamera

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * Only the Boolean parameters have defaults, all false, so every String and Number must be passed
 * in. Numbers are typed as Number, so any numeric subtype, fractional or negative, is accepted as
 * given.
 */
open class ZooNormalizedWmOptions(
    mode:String,allowModeSwitch:Boolean=false,scale:Number,opacity:Number,position:String,enableEdit:Boolean=false,
    primaryColor:String,surfaceColor:String,onSurfaceColor:String,previewChromeColor:String,defaultTemplateId:String,
    locationAddress:String,locationWeather:String,language:String,templatesJson:String,showWatermark:Boolean=false,
    cameraFacing:String,zoomRatio:Number,flashMode:String,
    burstMaxCount:Number,locationProvider:String,locationAutoRequest:Boolean=false,
    locationAllowSystemFallback:Boolean=false,locationBlockCaptureWhileLoading:Boolean=false,locationRequireBeforeCapture:Boolean=false,
    locationRequestTimeoutMs:Number,locationLoadingText:String
) : UTSObject() {
    @JsonNotNull open var mode:String=mode
    @JsonNotNull open var allowModeSwitch:Boolean=allowModeSwitch
    @JsonNotNull open var scale:Number=scale
    @JsonNotNull open var opacity:Number=opacity
    /**
     * This is a plain String, so nothing here limits it to the codes that ZooPositionIconView
     * knows how to place.
     */
    @JsonNotNull open var position:String=position
    @JsonNotNull open var enableEdit:Boolean=enableEdit
    @JsonNotNull open var primaryColor:String=primaryColor
    @JsonNotNull open var surfaceColor:String=surfaceColor
    @JsonNotNull open var onSurfaceColor:String=onSurfaceColor
    @JsonNotNull open var previewChromeColor:String=previewChromeColor
    @JsonNotNull open var defaultTemplateId:String=defaultTemplateId
    @JsonNotNull open var locationAddress:String=locationAddress
    @JsonNotNull open var locationWeather:String=locationWeather
    @JsonNotNull open var language:String=language
    /**
     * This holds raw JSON text; it is neither parsed nor validated here, so malformed text is
     * stored as is.
     */
    @JsonNotNull open var templatesJson:String=templatesJson
    @JsonNotNull open var showWatermark:Boolean=showWatermark
    @JsonNotNull open var cameraFacing:String=cameraFacing
    @JsonNotNull open var zoomRatio:Number=zoomRatio
    @JsonNotNull open var flashMode:String=flashMode
    @JsonNotNull open var burstMaxCount:Number=burstMaxCount
    @JsonNotNull open var locationProvider:String=locationProvider
    @JsonNotNull open var locationAutoRequest:Boolean=locationAutoRequest
    @JsonNotNull open var locationAllowSystemFallback:Boolean=locationAllowSystemFallback
    @JsonNotNull open var locationBlockCaptureWhileLoading:Boolean=locationBlockCaptureWhileLoading
    @JsonNotNull open var locationRequireBeforeCapture:Boolean=locationRequireBeforeCapture
    /**
     * The value is kept exactly as passed, with no unit conversion and no lower or upper bound
     * applied.
     */
    @JsonNotNull open var locationRequestTimeoutMs:Number=locationRequestTimeoutMs
    @JsonNotNull open var locationLoadingText:String=locationLoadingText
}
