/*
 * Builds photo-watermark overlays as Android view trees from a WmRenderModel and paints them onto
 * bitmaps. buildMeasuredView picks a builder from the preset string: exact presets first, then the
 * uniqueLayout table, then name prefixes, with buildProject as the fallback. It then measures and
 * lays out the tree off-screen at a fixed design width. Each builder stacks header, body and
 * footer sections made by shared helpers such as root, titleBar and body. drawWatermarkOnBitmap
 * scales the laid-out tree against the shorter image side, places it inside an edge margin by
 * xRatio/yRatio, and draws it through an alpha layer. For the live-clock preset, refreshLiveText
 * later rewrites the tagged text views in place; logos and avatars load through a shared cache
 * filled by background threads.
 */
package uts.sdk.modules.zooWatermarkCamera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.net.URL
import java.util.concurrent.ConcurrentHashMap

object ZooWatermarkRenderer {
  /**
   * Preset that buildMeasuredView sends to buildGpsEvidence; it also selects GpsDesignWidth in
   * designWidth and is the only preset for which hasLiveClock returns true.
   */
  const val LIVE_CLOCK_PRESET = "project-4"
  /**
   * Joined with a row key to form a view tag; buildGpsEvidence sets these tags and refreshLiveText
   * looks them up, so both must use the same prefix.
   */
  private const val LiveTextTagPrefix = "zoo-live-text:"
  /**
   * Width used to measure the live-clock layout. Subtracting its 30 + 30 horizontal padding leaves
   * 800, the limit passed to fitSingleLine.
   */
  private const val GpsDesignWidth = 860
  /**
   * Fraction of the bitmap's shorter side that BASE_WIDTH design units cover when model.scale is
   * 1.
   */
  const val COVER_RATIO = 0.51f
  const val BASE_WIDTH = 720
  private const val PadX = 26
  private const val LabelWidth = 218
  private const val TitleTextSize = 43.0f
  private const val BodyTextSize = 37.0f
  /**
   * Edge margin as a fraction of the shorter bitmap side. For a 4000x3000 image the margin is 3000
   * * 0.025 = 75 px.
   */
  private const val EdgeMarginRatio = 0.025f

  private val remoteImageCache = ConcurrentHashMap<String, Bitmap>()

  /**
   * A radius of 0 gives square corners; root passes model.corner to round the whole card.
   */
  private fun bg(color: Int, radius: Float = 0.0f): GradientDrawable = GradientDrawable().apply {
    setColor(color)
    cornerRadius = radius
  }

  /**
   * Sizes are in raw pixels, so they stay in the same units as the design width whatever the
   * screen density. Turning off font padding lets the explicit paddings and minimum heights decide
   * the row heights.
   */
  private fun text(context: Context, value: String, size: Float, color: Int, bold: Boolean = false): TextView =
    TextView(context).apply {
      text = value
      setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
      setTextColor(color)
      includeFontPadding = false
      if (bold) setTypeface(Typeface.DEFAULT_BOLD)
    }

  /**
   * Defaults fill the width and wrap the height. Passing 0 as width and then setting a weight
   * makes the view take the leftover share of a horizontal row.
   */
  private fun lp(width: Int = LinearLayout.LayoutParams.MATCH_PARENT, height: Int = LinearLayout.LayoutParams.WRAP_CONTENT) =
    LinearLayout.LayoutParams(width, height)

  /**
   * Card container for most builders. clipToOutline clips children to the rounded white
   * background, and alpha carries model.opacity, which drawMeasuredViewWithOpacity sets aside
   * while drawing.
   */
  private fun root(context: Context, model: WmRenderModel): LinearLayout = LinearLayout(context).apply {
    orientation = LinearLayout.VERTICAL
    background = bg(Color.WHITE, model.corner)
    clipToOutline = true
    alpha = model.opacity
  }

  // Shows the fallback until the image (http(s) URL or local file) has been decoded on a background thread.
  private fun remoteImage(context: Context, url: String, fallback: View, scaleType: ImageView.ScaleType = ImageView.ScaleType.CENTER_CROP): View {
    // A blank URL returns the fallback view itself, with no holder, no cache lookup and no thread.
    if (url.isBlank()) return fallback
    val holder = FrameLayout(context)
    // The fallback goes in first so the ImageView added next sits on top of it. Until a bitmap is
    // set, only the fallback shows.
    holder.addView(fallback, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    val image = ImageView(context).apply { this.scaleType = scaleType }
    holder.addView(image, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    // On a cache hit the bitmap is set at once, so the first draw already shows the image.
    remoteImageCache[url]?.let {
      image.setImageBitmap(it)
      return holder
    }
    // On a cache miss the holder is returned right away. Anything drawn before the posted
    // setImageBitmap runs shows only the fallback.
    Thread {
      val bitmap = try {
        if (url.startsWith("http://") || url.startsWith("https://")) {
          URL(url).openStream().use { input -> BitmapFactory.decodeStream(input) }
        } else {
          BitmapFactory.decodeFile(if (url.startsWith("file://")) url.removePrefix("file://") else url)
        }
      } catch (_: Exception) {
        null
      }
      if (bitmap != null) {
        // The bitmap is cached before it is posted, so views built after this point pick it up
        // synchronously.
        remoteImageCache[url] = bitmap
        image.post { image.setImageBitmap(bitmap) }
      }
    }.start()
    return holder
  }

  /**
   * Horizontal header: a fixed 176x168 white logo column on the left, and a title that takes the
   * remaining width on the title-bar colour.
   */
  private fun brandHeader(context: Context, model: WmRenderModel, title: String): View = LinearLayout(context).apply {
    orientation = LinearLayout.HORIZONTAL
    background = bg(model.titleBarColor)
    val logo = LinearLayout(context).apply {
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER
      setPadding(8, 12, 8, 10)
      background = bg(Color.WHITE)
      // Logo area is 90x74. BrandMarkView is the fallback shown while the logo is missing or
      // loading.
      addView(remoteImage(context, model.logoUrl, BrandMarkView(context)), LinearLayout.LayoutParams(90, 74))
      addView(text(context, "加品牌▼", 30.0f, model.themeColor, true), lp(LinearLayout.LayoutParams.WRAP_CONTENT))
    }
    addView(logo, LinearLayout.LayoutParams(176, 168))
    addView(text(context, title, TitleTextSize, Color.WHITE, true).apply {
      gravity = Gravity.CENTER
      setPadding(26, 12, 26, 12)
      // Matches the 168 px logo column height, so a short title still fills the header height.
      minimumHeight = 168
    }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f))
  }

  /**
   * Each row becomes a label cell of fixed LabelWidth followed by a bold value cell that takes the
   * remaining width and wraps. compact shrinks the vertical padding from 24 to 18 and the gap
   * between rows from 11 to 7. An empty row list leaves only the padded background.
   */
  private fun body(context: Context, model: WmRenderModel, rows: List<WmRow>, compact: Boolean = false): View = LinearLayout(context).apply {
    orientation = LinearLayout.VERTICAL
    background = bg(model.bodyColor)
    setPadding(PadX, if (compact) 18 else 24, PadX, if (compact) 18 else 24)
    rows.forEach { row ->
      val line = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        // The label is drawn with a full-width colon appended, so labels longer than the 218 px
        // column wrap inside that column.
        addView(text(context, "${row.label}：", BodyTextSize, Color.BLACK), LinearLayout.LayoutParams(LabelWidth, LinearLayout.LayoutParams.WRAP_CONTENT))
        addView(text(context, row.value, BodyTextSize, Color.BLACK, true).apply {
          setLineSpacing(2f, 1f)
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f))
      }
      addView(line, lp().apply { topMargin = if (compact) 7 else 11 })
    }
  }

  /**
   * Parses the text after the last '-' as an integer. "project-2" gives 2. "time-loc-weather"
   * gives "weather", which is not a number, so 0. "attendance" has no '-', so the whole string is
   * parsed and also gives 0.
   */
  private fun styleVariant(model: WmRenderModel): Int = model.preset.substringAfterLast('-').toIntOrNull() ?: 0

  /**
   * Single-line coloured bar. height is a minimum, so a longer title can make the bar taller.
   */
  private fun titleBar(context: Context, value: String, color: Int, height: Int = 98): TextView = text(context, value, TitleTextSize - 1f, Color.WHITE, true).apply {
    gravity = Gravity.CENTER_VERTICAL
    minimumHeight = height
    setPadding(26, 14, 26, 14)
    background = bg(color)
  }

  // header, body and footer select which variant builds each section of a numbered template.
  private data class UniqueLayout(val tag: String, val header: Int, val body: Int, val footer: Int)

  /**
   * Returns null for any preset not listed, and buildMeasuredView then falls through to its prefix
   * checks. The table uses header values 0–4, body values 0–2 and footer values 0–3.
   */
  private fun uniqueLayout(preset: String): UniqueLayout? = when (preset) {
    "project-1" -> UniqueLayout("工程记录", 0, 0, 0)
    "project-2" -> UniqueLayout("安装验收", 0, 0, 1)
    "project-3" -> UniqueLayout("深度清洗", 0, 0, 2)
    "project-4" -> UniqueLayout("故障维修", 0, 1, 0)
    "project-5" -> UniqueLayout("设备点检", 0, 1, 1)
    "project-6" -> UniqueLayout("隐蔽工程", 0, 1, 2)
    "project-7" -> UniqueLayout("材料进场", 0, 2, 0)
    "project-8" -> UniqueLayout("质量复核", 0, 2, 1)
    "project-9" -> UniqueLayout("施工日报", 0, 2, 2)
    "project-10" -> UniqueLayout("完工交付", 1, 0, 0)
    "project-11" -> UniqueLayout("物业维修", 1, 0, 1)
    "project-12" -> UniqueLayout("品牌服务", 1, 0, 2)
    "time-13" -> UniqueLayout("极简时间", 1, 1, 0)
    "time-14" -> UniqueLayout("时间地点", 1, 1, 1)
    "time-15" -> UniqueLayout("时间天气", 1, 1, 2)
    "time-16" -> UniqueLayout("大字时钟", 1, 2, 0)
    "time-17" -> UniqueLayout("黑金夜拍", 1, 2, 1)
    "time-18" -> UniqueLayout("经纬记录", 1, 2, 2)
    "time-19" -> UniqueLayout("行程记录", 2, 0, 0)
    "time-20" -> UniqueLayout("照片日历", 2, 0, 3)
    "time-21" -> UniqueLayout("时间轴", 2, 0, 2)
    "time-22" -> UniqueLayout("倒计时", 2, 1, 0)
    "time-23" -> UniqueLayout("现场时刻", 2, 1, 1)
    "attendance-24" -> UniqueLayout("考勤打卡", 2, 1, 2)
    "attendance-25" -> UniqueLayout("上下班打卡", 2, 2, 0)
    "attendance-26" -> UniqueLayout("外勤到访", 2, 2, 1)
    "attendance-27" -> UniqueLayout("客户签到", 2, 2, 2)
    "attendance-28" -> UniqueLayout("门店巡店", 3, 0, 0)
    "attendance-29" -> UniqueLayout("到岗确认", 3, 0, 1)
    "attendance-30" -> UniqueLayout("值班签到", 3, 0, 2)
    "attendance-31" -> UniqueLayout("团队打卡", 3, 1, 0)
    "attendance-32" -> UniqueLayout("加班记录", 3, 1, 1)
    "attendance-33" -> UniqueLayout("出勤坐标", 3, 1, 2)
    "attendance-34" -> UniqueLayout("工作留痕", 3, 2, 0)
    "inspection-35" -> UniqueLayout("安全巡检", 3, 2, 1)
    "inspection-36" -> UniqueLayout("设备巡检", 3, 2, 2)
    "inspection-37" -> UniqueLayout("环境卫生", 4, 0, 0)
    "inspection-38" -> UniqueLayout("消防检查", 4, 0, 1)
    "inspection-39" -> UniqueLayout("隐患上报", 4, 0, 2)
    "inspection-40" -> UniqueLayout("抄表记录", 4, 1, 0)
    "inspection-41" -> UniqueLayout("车辆巡检", 4, 1, 1)
    "inspection-42" -> UniqueLayout("库存盘点", 4, 1, 2)
    "inspection-43" -> UniqueLayout("维修前后", 4, 2, 0)
    "inspection-44" -> UniqueLayout("质量回检", 4, 2, 1)
    "inspection-45" -> UniqueLayout("物业巡查", 4, 2, 2)
    else -> null
  }

  /**
   * One text line per row, in the form label, two spaces, value. The first row is bold, and the
   * backgrounds alternate by index parity between white and a second colour. Every row after the
   * first gets an 8 px top gap.
   */
  private fun chipBody(context: Context, model: WmRenderModel, rows: List<WmRow>): View =
    LinearLayout(context).apply {
      orientation = LinearLayout.VERTICAL
      background = bg(model.bodyColor)
      setPadding(PadX, 16, PadX, 16)
      rows.forEachIndexed { index, row ->
        addView(
          text(context, "${row.label}  ${row.value}", BodyTextSize - 6f, Color.BLACK, index == 0).apply {
            setPadding(16, 12, 16, 12)
            background = bg(if (index % 2 == 0) Color.WHITE else 0x22FFFFFF)
          },
          lp().apply { if (index > 0) topMargin = 8 }
        )
      }
    }

  /**
   * Adds the header, then the body, then the footer to the root card, in that order, each picked
   * by the matching UniqueLayout field.
   */
  private fun buildUniqueTemplate(context: Context, model: WmRenderModel, layout: UniqueLayout): View = root(context, model).apply {
    when (layout.header) {
      0 -> addView(titleBar(context, "${layout.tag} · ${model.title}", model.titleBarColor, 94), lp())
      1 -> {
        val bar = LinearLayout(context).apply {
          orientation = LinearLayout.HORIZONTAL
          gravity = Gravity.CENTER_VERTICAL
          background = bg(model.titleBarColor)
        }
        bar.addView(text(context, layout.tag, TitleTextSize - 12f, Color.WHITE, true).apply {
          gravity = Gravity.CENTER
          background = bg(model.themeColor)
        }, LinearLayout.LayoutParams(190, ViewGroup.LayoutParams.MATCH_PARENT))
        bar.addView(text(context, model.title, TitleTextSize + 2f, Color.WHITE, true).apply {
          setPadding(26, 10, 26, 10)
          minimumHeight = 104
          gravity = Gravity.CENTER_VERTICAL
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f))
        addView(bar, lp())
      }
      2 -> {
        val bar = LinearLayout(context).apply {
          orientation = LinearLayout.HORIZONTAL
          background = bg(model.bodyColor)
        }
        bar.addView(View(context).apply { setBackgroundColor(model.themeColor) }, LinearLayout.LayoutParams(18, ViewGroup.LayoutParams.MATCH_PARENT))
        bar.addView(text(context, model.title, TitleTextSize + 6f, Color.BLACK, true).apply {
          gravity = Gravity.CENTER_VERTICAL
          setPadding(26, 12, 26, 12)
          minimumHeight = 124
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f))
        addView(bar, lp())
      }
      3 -> addView(brandHeader(context, model, "${layout.tag} · ${model.title}"), lp())
      else -> {
        // Header 4 and any higher value: shows the last five characters of the first "time" row,
        // e.g. a value ending in "09:30" shows "09:30". Without a time row it shows model.title.
        val time = model.rows.firstOrNull { it.key == "time" }?.value?.takeLast(5) ?: model.title
        addView(text(context, time, 92.0f, Color.WHITE, true).apply {
          gravity = Gravity.CENTER
          background = bg(model.titleBarColor)
        }, lp(height = 132))
        addView(text(context, layout.tag, 26f, model.themeColor, true).apply {
          gravity = Gravity.CENTER
          background = bg(Color.WHITE)
        }, lp(height = 48))
      }
    }
    when (layout.body) {
      0 -> addView(body(context, model, model.rows, compact = true), lp())
      // Same compact body, but with the rows in reverse order.
      1 -> addView(body(context, model, model.rows.reversed(), compact = true), lp())
      else -> addView(chipBody(context, model, model.rows), lp())
    }
    // Footer values other than 0, 1 and 2 match no branch, so no footer section is added.
    when (layout.footer) {
      0 -> addView(text(context, "${layout.tag} · 已记录", BodyTextSize - 10f, Color.WHITE, true).apply {
        gravity = Gravity.CENTER
        background = bg(model.themeColor)
      }, lp(height = 58))
      // Shows the value of the last row, or the fixed fallback text when there are no rows.
      1 -> addView(text(context, "现场：${model.rows.lastOrNull()?.value ?: "已确认"}", BodyTextSize - 10f, model.themeColor, true).apply {
        setPadding(26, 16, 26, 16)
        background = bg(Color.WHITE)
      }, lp())
      2 -> addView(text(context, "✓ ${layout.tag}", BodyTextSize - 9f, Color.BLACK, true).apply {
        gravity = Gravity.CENTER_VERTICAL
        setPadding(26, 15, 26, 15)
        background = bg(model.bodyColor)
      }, lp())
    }
  }

  /**
   * Reached for "project-2", "project-3" and any preset that matches no other branch of
   * buildMeasuredView. The parsed variant 1, 2 or 3 picks a compact layout; any other number,
   * including 0 for a non-numeric suffix, gets the branded header layout at the end.
   */
  private fun buildProject(context: Context, model: WmRenderModel): View {
    if (styleVariant(model) == 1) {
      return root(context, model).apply {
        addView(titleBar(context, "工程工单  ·  ${model.title}", model.titleBarColor, 106), lp())
        addView(body(context, model, model.rows, compact = true), lp())
        // A blank unit is replaced by the fixed fallback text, so the footer strip is never empty.
        addView(text(context, model.unit.ifBlank { "空调服务现场" }, BodyTextSize - 6f, Color.WHITE, true).apply {
          setPadding(26, 15, 26, 15)
          background = bg(model.themeColor)
        }, lp())
      }
    }
    if (styleVariant(model) == 2) {
      return root(context, model).apply {
        addView(LinearLayout(context).apply {
          orientation = LinearLayout.HORIZONTAL
          background = bg(model.bodyColor)
          addView(View(context).apply { setBackgroundColor(model.themeColor) }, LinearLayout.LayoutParams(18, ViewGroup.LayoutParams.MATCH_PARENT))
          addView(text(context, model.title, TitleTextSize + 3f, Color.BLACK, true).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(26, 12, 26, 12)
            minimumHeight = 132
          }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f))
        }, lp())
        addView(body(context, model, model.rows, compact = true), lp())
      }
    }
    if (styleVariant(model) == 3) {
      return root(context, model).apply {
        addView(titleBar(context, "施工 · ${model.title}", model.titleBarColor, 116), lp())
        addView(body(context, model, model.rows, compact = true), lp())
        addView(text(context, "已完成现场留档", BodyTextSize - 9f, Color.WHITE, true).apply {
          gravity = Gravity.CENTER
          background = bg(model.themeColor)
        }, lp(height = 62))
      }
    }
    return root(context, model).apply {
      addView(brandHeader(context, model, model.title), lp())
      addView(body(context, model, model.rows), lp())
      addView(text(context, model.unit.ifBlank { "施工单位：" }, TitleTextSize - 3f, Color.WHITE, true).apply {
        setPadding(PadX, 22, PadX, 22)
        background = bg(model.themeColor)
      }, lp())
    }
  }

  /**
   * Splits the rows into the first "time" row and the rest. A missing time row gives an empty
   * string. takeLast(5) on a string shorter than five characters returns the whole string.
   */
  private fun buildTime(context: Context, model: WmRenderModel): View {
    val styleVariant = styleVariant(model)
    val timeRow = model.rows.firstOrNull { it.key == "time" }?.value.orEmpty()
    val pureClock = timeRow.takeLast(5)
    val restRows = model.rows.filter { it.key != "time" }
    if (styleVariant == 1) {
      return root(context, model).apply {
        addView(titleBar(context, "现场时刻", model.titleBarColor, 72), lp())
        addView(text(context, pureClock, 92f, model.themeColor, true).apply {
          gravity = Gravity.CENTER
          background = bg(Color.WHITE)
        }, lp(height = 126))
        addView(body(context, model, restRows, compact = true), lp())
      }
    }
    if (styleVariant == 2) {
      return root(context, model).apply {
        addView(text(context, pureClock, 104f, Color.WHITE, true).apply {
          gravity = Gravity.CENTER
          background = bg(model.titleBarColor)
        }, lp(height = 144))
        // Joins only the values of the remaining rows; their labels are dropped.
        addView(text(context, restRows.joinToString("  ·  ") { it.value }, BodyTextSize - 10f, Color.BLACK, false).apply {
          setPadding(PadX, 18, PadX, 18)
          background = bg(model.bodyColor)
        }, lp())
      }
    }
    if (styleVariant == 3) {
      return root(context, model).apply {
        addView(LinearLayout(context).apply {
          orientation = LinearLayout.HORIZONTAL
          gravity = Gravity.CENTER_VERTICAL
          background = bg(model.bodyColor)
          setPadding(PadX, 14, PadX, 14)
          addView(text(context, pureClock, 72f, model.themeColor, true),
            LinearLayout.LayoutParams(0, 100, 1.0f))
          addView(View(context).apply { setBackgroundColor(model.titleBarColor) },
            LinearLayout.LayoutParams(8, 72))
          // Fixed 300 px column holding the first non-time value, or the fallback text when only
          // the time row exists.
          addView(text(context, restRows.firstOrNull()?.value ?: "示例市", BodyTextSize - 10f, Color.BLACK, true).apply {
            setPadding(18, 8, 0, 8)
            minimumHeight = 100
            gravity = Gravity.CENTER_VERTICAL
          }, LinearLayout.LayoutParams(300, LinearLayout.LayoutParams.WRAP_CONTENT))
        }, lp())
      }
    }
    // Default time layout: a shadowed clock, a fixed accent bar, and a 290 px column with at most
    // the first two remaining values. It is followed by a separate strip when a "location" row
    // exists.
    return root(context, model).apply {
      addView(LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        background = bg(model.bodyColor)
        setPadding(PadX, 18, PadX, 14)
        addView(text(context, pureClock, 76f, Color.WHITE, true).apply {
          setShadowLayer(3f, 0f, 2f, 0xFF444444.toInt())
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f))
        addView(View(context).apply { setBackgroundColor(0xFFFFC928.toInt()) }, LinearLayout.LayoutParams(7, 88))
        addView(LinearLayout(context).apply {
          orientation = LinearLayout.VERTICAL
          setPadding(18, 0, 0, 0)
          restRows.take(2).forEach { row ->
            addView(text(context, row.value, BodyTextSize - 12f, Color.WHITE, true), lp())
          }
        }, LinearLayout.LayoutParams(290, ViewGroup.LayoutParams.WRAP_CONTENT))
      }, lp())
      // Uses the last "location" row, so that value can appear both in the two-value column and in
      // this strip.
      restRows.lastOrNull { it.key == "location" }?.let { location ->
        addView(text(context, "地点：${location.value}", BodyTextSize - 12f, Color.WHITE).apply {
          setPadding(PadX, 9, PadX, 12)
          background = bg(model.themeColor)
        }, lp())
      }
    }
  }

  /**
   * Large clock with a date line. The date is the text before the first space of the time value;
   * without a space the whole value is used, so "09:30" appears both as the clock and as the date.
   */
  private fun buildLargeTime(context: Context, model: WmRenderModel): View {
    val timeValue = model.rows.firstOrNull { it.key == "time" }?.value.orEmpty()
    val pureClock = timeValue.takeLast(5)
    val dateText = timeValue.substringBefore(" ").ifBlank { "今天" }
    val location = model.rows.firstOrNull { it.key == "location" }?.value.orEmpty()
    return root(context, model).apply {
      // Replaces root's white background with a fixed translucent colour while keeping
      // model.corner.
      background = bg(0xCC101820.toInt(), model.corner)
      addView(text(context, pureClock, 142f, Color.WHITE, true).apply {
        gravity = Gravity.CENTER
        setPadding(PadX, 12, PadX, 0)
      }, lp(height = 176))
      // The location suffix is appended only when a "location" row with a non-blank value exists.
      addView(text(context, dateText + if (location.isBlank()) "" else "   \uD83D\uDCCD$location", 38f, Color.WHITE, true).apply {
        gravity = Gravity.CENTER
        setPadding(PadX, 0, PadX, 24)
      }, lp())
    }
  }

  /**
   * Header: a 160x112 logo cell with a text fallback, and a title whose 112 px minimum height
   * matches that cell, above a compact body of all rows.
   */
  private fun buildInstallationRecord(context: Context, model: WmRenderModel): View = root(context, model).apply {
    addView(LinearLayout(context).apply {
      orientation = LinearLayout.HORIZONTAL
      background = bg(model.titleBarColor)
      addView(remoteImage(context, model.logoUrl, text(context, "品牌", TitleTextSize - 15f, model.titleBarColor, true).apply {
        gravity = Gravity.CENTER
        background = bg(Color.WHITE)
      }), LinearLayout.LayoutParams(160, 112))
      addView(text(context, model.title, TitleTextSize - 1f, Color.WHITE, true).apply {
        gravity = Gravity.CENTER_VERTICAL
        setPadding(26, 12, 26, 12)
        minimumHeight = 112
      }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f))
    }, lp())
    addView(body(context, model, model.rows, compact = true), lp())
  }

  /**
   * Time is shown as the last five characters of the first "time" row, or as empty text. The body
   * lists every other row. Variants 1–3 come from the numeric suffix; other values use the white
   * header at the end.
   */
  private fun buildAttendance(context: Context, model: WmRenderModel): View {
    val styleVariant = styleVariant(model)
    val clock = model.rows.firstOrNull { it.key == "time" }?.value?.takeLast(5).orEmpty()
    val restRows = model.rows.filter { it.key != "time" }
    if (styleVariant == 1) {
      return root(context, model).apply {
        addView(titleBar(context, "✓ ${model.title}  $clock", model.titleBarColor, 104), lp())
        addView(body(context, model, restRows, compact = true), lp())
      }
    }
    if (styleVariant == 2) {
      return root(context, model).apply {
        addView(LinearLayout(context).apply {
          orientation = LinearLayout.HORIZONTAL
          background = bg(model.titleBarColor)
          gravity = Gravity.CENTER_VERTICAL
          setPadding(PadX, 0, PadX, 0)
          addView(text(context, model.title, 34f, Color.WHITE, true).apply {
            gravity = Gravity.CENTER
            background = bg(model.themeColor, 10f)
            setPadding(12, 8, 12, 8)
            minimumHeight = 74
          }, LinearLayout.LayoutParams(174, LinearLayout.LayoutParams.WRAP_CONTENT))
          addView(text(context, clock, 62f, Color.WHITE, true).apply {
            gravity = Gravity.CENTER
          }, LinearLayout.LayoutParams(0, 104, 1.0f))
        }, lp())
        addView(body(context, model, restRows, compact = true), lp())
      }
    }
    if (styleVariant == 3) {
      return root(context, model).apply {
        addView(text(context, clock, 86f, Color.WHITE, true).apply {
          gravity = Gravity.CENTER
          background = bg(model.titleBarColor)
        }, lp(height = 126))
        // The title goes in corner brackets, followed by the first non-time value or the fallback
        // text.
        addView(text(context, "「${model.title}」  ${restRows.firstOrNull()?.value ?: "现场签到"}", BodyTextSize - 7f, Color.BLACK, true).apply {
          setPadding(PadX, 24, PadX, 24)
          background = bg(model.bodyColor)
        }, lp())
      }
    }
    return root(context, model).apply {
      addView(LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(16, 14, 18, 14)
        background = bg(Color.WHITE)
        addView(text(context, model.title, TitleTextSize - 11f, Color.BLACK, true).apply {
          gravity = Gravity.CENTER
          background = bg(0xFFFFB31A.toInt(), 8f)
          setPadding(12, 8, 12, 8)
        }, lp(ViewGroup.LayoutParams.WRAP_CONTENT))
        // The clock gets width 0 with weight 1, so it takes whatever the title badge and the 90 px
        // image leave over.
        addView(text(context, clock, 52f, model.themeColor, true).apply {
          setPadding(14, 0, 0, 0)
        }, lp(0).apply { weight = 1.0f })
        // The photographer avatar is used when it is non-blank; otherwise the logo URL. If both
        // are blank, remoteImage returns the text fallback directly.
        addView(remoteImage(context, model.photographerAvatar.ifBlank { model.logoUrl }, text(context, "品牌图", 25f, Color.BLACK, true)), LinearLayout.LayoutParams(90, 64))
      }, lp())
      addView(body(context, model, model.rows.filter { it.key != "time" }, compact = true).apply {
        // Overrides body's compact padding to add extra space at the bottom of the card.
        setPadding(PadX, 18, PadX, 30)
      }, lp())
    }
  }

  /**
   * Title strip, then an optional contact strip, then the body. Only the first "contact" row gets
   * the highlighted strip, but the filter below removes every "contact" row from the body.
   */
  private fun buildAntiTheft(context: Context, model: WmRenderModel): View = root(context, model).apply {
    addView(text(context, model.title, TitleTextSize - 12f, Color.BLACK, true).apply {
      gravity = Gravity.CENTER
      setPadding(PadX, 13, PadX, 13)
      background = bg(Color.WHITE)
    }, lp())
    model.rows.firstOrNull { it.key == "contact" }?.let { contact ->
      addView(text(context, "联系方式：${contact.value}", TitleTextSize - 14f, Color.BLACK, true).apply {
        setPadding(PadX, 12, PadX, 12)
        background = bg(0xFFFFC629.toInt())
      }, lp())
    }
    addView(body(context, model, model.rows.filter { it.key != "contact" }, compact = true), lp())
  }

  /**
   * Variants 1 and 2 differ only in the title prefix, variant 3 uses a centred title bar, and
   * anything else uses the logo header. Also reached for "inspection-" presets missing from
   * uniqueLayout, whose numeric suffix decides the variant.
   */
  private fun buildCustom(context: Context, model: WmRenderModel): View {
    val styleVariant = styleVariant(model)
    if (styleVariant == 1) {
      return root(context, model).apply {
        addView(titleBar(context, "✓ 巡检通过 · ${model.title}", model.titleBarColor, 100), lp())
        addView(body(context, model, model.rows, compact = true), lp())
      }
    }
    if (styleVariant == 2) {
      return root(context, model).apply {
        addView(titleBar(context, "! 重点巡查 · ${model.title}", model.titleBarColor, 100), lp())
        addView(body(context, model, model.rows, compact = true), lp())
      }
    }
    if (styleVariant == 3) {
      return root(context, model).apply {
        addView(text(context, model.title, TitleTextSize + 3f, Color.WHITE, true).apply {
          gravity = Gravity.CENTER
          setPadding(PadX, 12, PadX, 12)
          minimumHeight = 116
          background = bg(model.titleBarColor)
        }, lp())
        addView(body(context, model, model.rows, compact = true), lp())
      }
    }
    return root(context, model).apply {
      addView(LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        background = bg(model.titleBarColor)
        addView(remoteImage(context, model.logoUrl, text(context, "品牌图", BodyTextSize - 6f, Color.BLACK, true).apply {
          gravity = Gravity.CENTER
          background = bg(Color.WHITE)
        }), LinearLayout.LayoutParams(210, 96))
        addView(text(context, model.title, TitleTextSize - 5f, Color.WHITE, true).apply {
          gravity = Gravity.CENTER
          setPadding(PadX, 10, PadX, 10)
          minimumHeight = 96
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
      }, lp())
      addView(body(context, model, model.rows, compact = true), lp())
    }
  }

  /**
   * Adds a fixed drop shadow and returns the same TextView so the call can be chained inside
   * addView.
   */
  private fun TextView.shadowed(): TextView {
    setShadowLayer(8f, 0f, 3f, 0x99000000.toInt())
    return this
  }

  /**
   * Vertical container with no background, rounding or clipping, only model.opacity. Builders that
   * use it draw text straight over the photo.
   */
  private fun plainRoot(context: Context, model: WmRenderModel): LinearLayout =
    LinearLayout(context).apply {
      orientation = LinearLayout.VERTICAL
      alpha = model.opacity
    }

  private fun buildGpsEvidence(context: Context, model: WmRenderModel): View = plainRoot(context, model).apply {
    // For a blank URL this returns the empty fallback view with no load. The result is attached
    // only when a logo URL is set, in a 430x166 area.
    val logo = remoteImage(context, model.logoUrl, View(context), ImageView.ScaleType.FIT_START)
    if (model.logoUrl.isNotBlank()) addView(logo, lp(430, 166).apply {
      bottomMargin = 18
      leftMargin = 4
    })
    addView(LinearLayout(context).apply {
      orientation = LinearLayout.VERTICAL
      background = bg(0xC22F3238.toInt(), 26f)
      setPadding(30, 26, 30, 28)
      model.rows.forEach { row ->
        addView(text(
          context,
          if (row.key == "gpsWgs84" || row.key == "addressFull") row.value else "${row.label}：${row.value}",
          46f,
          0xFFEDEFF2.toInt(),
          false
        ).apply {
          setLineSpacing(6f, 1f)
          // The 800 px limit equals GpsDesignWidth 860 minus the 30 + 30 card padding. The
          // coordinates line shrinks instead of wrapping.
          if (row.key == "gpsWgs84") fitSingleLine(800, 46f)
          // Tagged so refreshLiveText can update the value in place.
          tag = LiveTextTagPrefix + row.key
        }, lp().apply { topMargin = if (childCount == 0) 0 else 12 })
      }
    }, lp())
  }

  // Shrinks the text one pixel at a time (down to 20px) until it fits on a single line.
  private fun TextView.fitSingleLine(maxWidth: Int, baseSize: Float) {
    maxLines = 1
    var size = baseSize
    // measureText uses the paint, which setTextSize updates, so each pass measures at the new
    // size. The loop stops at 20 px even if the text is still wider than maxWidth.
    while (size > 20f && paint.measureText(text.toString()) > maxWidth) {
      size -= 1f
      setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
    }
  }

  /**
   * Width passed as an exact measure spec by buildMeasuredView. The GPS preset is laid out 860
   * wide; all others are 720 wide.
   */
  fun designWidth(preset: String): Int =
    if (preset == LIVE_CLOCK_PRESET) GpsDesignWidth else BASE_WIDTH

  fun hasLiveClock(preset: String): Boolean = preset == LIVE_CLOCK_PRESET

  /**
   * Updates only rows whose key has a tagged TextView in the given tree, which only
   * buildGpsEvidence creates, and skips the other rows. Text is assigned only when it differs, so
   * unchanged rows are not reset.
   */
  fun refreshLiveText(view: View, model: WmRenderModel) {
    model.rows.forEach { row ->
      val tv = view.findViewWithTag<TextView>(LiveTextTagPrefix + row.key) ?: return@forEach
      val next = if (row.key == "gpsWgs84" || row.key == "addressFull") row.value else "${row.label}：${row.value}"
      if (tv.text.toString() != next) tv.text = next
    }
  }

  /**
   * Reads its clock from a "clock" row, not "time". Line one holds the title badge and the large
   * clock. Line two holds a thin bar beside a column of every other row's value, without labels.
   */
  private fun buildPunchClock(context: Context, model: WmRenderModel): View = plainRoot(context, model).apply {
    addView(LinearLayout(context).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
      addView(text(context, model.title, 42f, 0xFF1A1A1A.toInt(), true).apply {
        gravity = Gravity.CENTER
        background = bg(0xFFF5C518.toInt(), 8f)
        setPadding(16, 8, 16, 10)
      }, lp(ViewGroup.LayoutParams.WRAP_CONTENT))
      val clockText = model.rows.firstOrNull { it.key == "clock" }?.value.orEmpty()
      addView(text(context, clockText, 110f, Color.WHITE, true).shadowed(),
        lp(ViewGroup.LayoutParams.WRAP_CONTENT).apply { leftMargin = 18 })
    }, lp())
    addView(LinearLayout(context).apply {
      orientation = LinearLayout.HORIZONTAL
      // MATCH_PARENT height lets the 5 px bar stretch to the height of the value column next to
      // it.
      addView(View(context).apply { background = bg(0xCCFFFFFF.toInt(), 3f) },
        LinearLayout.LayoutParams(5, ViewGroup.LayoutParams.MATCH_PARENT))
      addView(LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(16, 2, 0, 2)
        model.rows.filter { it.key != "clock" }.forEach { row ->
          addView(text(context, row.value, 46f, 0xFFF2F4F7.toInt(), false).apply {
            setLineSpacing(4f, 1f)
          }.shadowed(), lp().apply { topMargin = if (childCount == 0) 0 else 8 })
        }
      }, lp())
    }, lp().apply { topMargin = 12 })
  }

  /**
   * Centred large clock from the "clock" row, with a line under it holding the "dateDash" value
   * and, when "addressArea" is non-blank, that address. Missing rows give empty strings.
   */
  private fun buildPlainClock(context: Context, model: WmRenderModel): View = plainRoot(context, model).apply {
    gravity = Gravity.CENTER_HORIZONTAL
    val clockText = model.rows.firstOrNull { it.key == "clock" }?.value.orEmpty()
    val dateText = model.rows.firstOrNull { it.key == "dateDash" }?.value.orEmpty()
    val address = model.rows.firstOrNull { it.key == "addressArea" }?.value.orEmpty()
    addView(text(context, clockText, 150f, Color.WHITE, true).shadowed().apply {
      gravity = Gravity.CENTER
    }, lp())
    addView(text(context, if (address.isBlank()) dateText else "$dateText  \uD83D\uDCCD$address", 34f, Color.WHITE).shadowed().apply {
      gravity = Gravity.CENTER
    }, lp().apply { topMargin = 6 })
  }

  /**
   * The exact presets are checked before the table and the prefixes, so "time-5" goes to
   * buildLargeTime, not buildTime. A preset such as "inspection-50" is not in uniqueLayout and
   * goes to buildCustom with variant 50, which gives its default layout.
   */
  fun buildMeasuredView(context: Context, model: WmRenderModel): View {
    val view = when (model.preset) {
      "project-1" -> buildInstallationRecord(context, model)
      "project-2" -> buildProject(context, model)
      "project-3" -> buildProject(context, model)
      LIVE_CLOCK_PRESET -> buildGpsEvidence(context, model)
      "time-5" -> buildLargeTime(context, model)
      "time-6" -> buildPlainClock(context, model)
      "attendance-8" -> buildPunchClock(context, model)
      else -> when {
        uniqueLayout(model.preset) != null -> buildUniqueTemplate(context, model, uniqueLayout(model.preset)!!)
        model.preset == "anti-theft" -> buildAntiTheft(context, model)
        model.preset == "custom" || model.preset.startsWith("inspection-") -> buildCustom(context, model)
        model.preset == "attendance" || model.preset.startsWith("attendance-") -> buildAttendance(context, model)
        model.preset == "time-loc-weather" || model.preset.startsWith("time-") -> buildTime(context, model)
        else -> buildProject(context, model)
      }
    }
    // Exact width with unspecified height, so the height is whatever the content needs at the
    // design width.
    view.measure(
      View.MeasureSpec.makeMeasureSpec(designWidth(model.preset), View.MeasureSpec.EXACTLY),
      View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
    )
    // Laying out at the origin gives every child its bounds, so the detached tree can be drawn
    // straight onto a canvas.
    view.layout(0, 0, view.measuredWidth, view.measuredHeight)
    return view
  }

  /**
   * Draws the laid-out view into an offscreen layer with the given opacity, so the whole overlay
   * fades as one image.
   */
  fun drawMeasuredViewWithOpacity(canvas: Canvas, view: View, opacity: Float) {
    val safeOpacity = opacity.coerceIn(0f, 1f)
    // Converts opacity to 0–255 with rounding. For example, 0.5 gives 127.5 + 0.5 = 128. Values
    // outside 0–1 are clamped first.
    val alpha = (safeOpacity * 255f + 0.5f).toInt()
    // The layer spans only the measured size, so nothing the view draws outside its bounds
    // appears.
    val count = canvas.saveLayerAlpha(0f, 0f, view.measuredWidth.toFloat(), view.measuredHeight.toFloat(), alpha)
    val childAlpha = view.alpha
    try {
      // The view's own alpha is set to 1 for this draw, leaving the opacity to the layer. finally
      // restores the old alpha and the canvas even if draw throws.
      view.alpha = 1f
      view.draw(canvas)
    } finally {
      view.alpha = childAlpha
      canvas.restoreToCount(count)
    }
  }

  fun drawWatermarkOnBitmap(context: Context, src: Bitmap, model: WmRenderModel): Bitmap {
    // A mutable source is drawn on in place and returned as the same object. An immutable one is
    // copied to a mutable ARGB_8888 bitmap first.
    val out = if (src.isMutable) src else src.copy(Bitmap.Config.ARGB_8888, true)
    val canvas = Canvas(out)
    val view = buildMeasuredView(context, model)
    val baseSize = minOf(out.width, out.height).toFloat()
    // Worked example for a 4000x3000 image at model.scale 1: scale = 3000 * 0.51 / 720 = 2.125, so
    // a 720-wide view becomes 1530 px wide. The divisor is always BASE_WIDTH, so the 860-wide GPS
    // layout ends up 1827.5 px wide.
    val scale = (baseSize * COVER_RATIO * model.scale / BASE_WIDTH.toFloat())
    val scaledWidth = view.measuredWidth * scale
    val scaledHeight = view.measuredHeight * scale
    val margin = baseSize * EdgeMarginRatio
    // Space left for positioning inside the margins; it is clamped to 0 when the overlay is
    // larger. Continuing the example: 4000 - 1530 - 150 = 2320, and xRatio 0.5 gives left = 75 +
    // 1160 = 1235.
    val freeX = (out.width - scaledWidth - margin * 2).coerceAtLeast(0f)
    val freeY = (out.height - scaledHeight - margin * 2).coerceAtLeast(0f)
    val left = margin + freeX * model.xRatio
    val top = margin + freeY * model.yRatio
    // Translate, then scale, so the offset is in bitmap pixels and the view draws in design units.
    // restore undoes both.
    canvas.save()
    canvas.translate(left, top)
    canvas.scale(scale, scale)
    drawMeasuredViewWithOpacity(canvas, view, model.opacity)
    canvas.restore()
    return out
  }
}
