/*
 * A stateless collection of Android view helpers that any Activity calls directly. It holds no
 * shared state; each helper keeps its state in the closures it installs on views. stylePillButton
 * builds a rounded background and then calls attachSpringPress, so a styled button always gets the
 * press animation too. openFullscreenTextEditor builds a dialog entirely in code. It links a live
 * character counter, a scroll toolbar and the done callback to one EditText, and only then shows
 * the dialog.
 */
package com.syritor.assistant.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.MotionEvent
import android.view.View
import android.view.animation.OvershootInterpolator
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.syritor.assistant.R

/**
 * UI 工具集 — 丝滑滑动 / 弹性微动效 / 胶囊按钮 / 剪贴板 / 全屏编辑器 / 滑动转场
 * 可被任意 Activity 复用。
 */
object AppleUiKit {

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel. For example, 11dp at density 2.75
     * gives 30.25 + 0.5 = 30.75, which becomes 30 px.
     */
    fun dp(ctx: Context, v: Float): Int =
        (v * ctx.resources.displayMetrics.density + 0.5f).toInt()

    /** 让 EditText 内容区与外层 ScrollView 之间的滚动事件传递顺滑 */
    @SuppressLint("ClickableViewAccessibility")
    fun enableSmoothNestedScroll(et: EditText) {
        et.isVerticalScrollBarEnabled = true
        et.overScrollMode = View.OVER_SCROLL_ALWAYS
        // 触摸手势冲突控制：当 EditText 内部内容可滚动时，自己消费事件；
        // 否则让事件冒泡给外层 ScrollView 滚动
        var lastY = 0f
        // This replaces any touch listener already on the EditText. lastY is captured by this
        // closure, so it is kept per view across the events of a gesture.
        et.setOnTouchListener { v, event ->
            val canUp = v.canScrollVertically(-1)
            val canDown = v.canScrollVertically(1)
            val canScroll = canUp || canDown
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    lastY = event.y
                    // If the content can scroll, the parent is blocked from intercepting at DOWN,
                    // so the first drag reaches the EditText instead of the outer ScrollView.
                    if (canScroll) v.parent?.requestDisallowInterceptTouchEvent(true)
                }
                MotionEvent.ACTION_MOVE -> {
                    // A positive dy means the finger moves down, which pulls the content toward
                    // its top. For example, lastY 200 and y 230 give dy = 30; with canUp false,
                    // the gesture is handed to the parent.
                    val dy = event.y - lastY
                    lastY = event.y
                    if (!canScroll) {
                        v.parent?.requestDisallowInterceptTouchEvent(false)
                        return@setOnTouchListener false
                    }
                    // 已经滚到顶但仍想向上拖 → 让外层接管
                    if (dy > 0 && !canUp) {
                        v.parent?.requestDisallowInterceptTouchEvent(false)
                        return@setOnTouchListener false
                    }
                    // 已经滚到底但仍想向下拖 → 让外层接管
                    if (dy < 0 && !canDown) {
                        v.parent?.requestDisallowInterceptTouchEvent(false)
                        return@setOnTouchListener false
                    }
                    // Otherwise the inner content can still move in the drag direction, so the
                    // EditText keeps the gesture.
                    v.parent?.requestDisallowInterceptTouchEvent(true)
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // Releasing the block at UP or CANCEL means the next gesture starts with the
                    // parent allowed to intercept again.
                    v.parent?.requestDisallowInterceptTouchEvent(false)
                }
            }
            false  // 让 EditText 自己处理文字选择 / 光标 / 系统滚动
        }
    }

    /** 给任意按钮/卡片加「按下微缩、弹起弹性回弹」 */
    @SuppressLint("ClickableViewAccessibility")
    fun attachSpringPress(vararg targets: View) {
        // One interpolator instance is shared by all targets. Each target's own touch listener is
        // replaced.
        val spring = OvershootInterpolator(1.25f)
        targets.forEach { v ->
            v.setOnTouchListener { view, e ->
                when (e.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        // The running animation is cancelled first, so a quick re-press does not
                        // fight a release animation that is still running.
                        view.animate().cancel()
                        view.animate().scaleX(0.97f).scaleY(0.97f).setDuration(75L).start()
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        view.animate().cancel()
                        view.animate().scaleX(1f).scaleY(1f).setDuration(180L).setInterpolator(spring).start()
                    }
                }
                // Returning false leaves the event unconsumed, so the view's normal click handling
                // still runs.
                false
            }
        }
    }

    /** 一键给按钮套「胶囊样式」：背景圆角胶囊 + 点按涟漪 */
    fun stylePillButton(
        btn: Button,
        fillColorRes: Int,
        textColorRes: Int,
        radiusDp: Float = 11f,
        strokeColorRes: Int? = null,
    ) {
        val ctx = btn.context
        // The resource ids are resolved to ARGB ints here; ContextCompat picks the value for the
        // current theme and configuration.
        val fill = ContextCompat.getColor(ctx, fillColorRes)
        val textColor = ContextCompat.getColor(ctx, textColorRes)
        val corner = dp(ctx, radiusDp).toFloat()
        val gd = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = corner
            setColor(fill)
            if (strokeColorRes != null) {
                setStroke(dp(ctx, 1f), ContextCompat.getColor(ctx, strokeColorRes))
            }
        }
        btn.backgroundTintList = null  // 关闭 MaterialButton 的默认着色
        // The same shape serves as both content and mask, so the ripple is clipped to the rounded
        // pill outline.
        btn.background = RippleDrawable(
            ColorStateList.valueOf(0x28FFFFFF), gd, gd
        )
        btn.setTextColor(textColor)
        btn.isAllCaps = false
        // Removing the state list animator drops the default press elevation change, leaving only
        // the spring scale as feedback.
        btn.stateListAnimator = null
        // This overwrites any touch listener the caller set on btn before.
        attachSpringPress(btn)
    }

    /** 启动 Activity：右进 + 左出的轻量动画 */
    fun startActivitySlide(activity: Activity, intent: Intent) {
        activity.startActivity(intent)
        // overridePendingTransition only takes effect when called right after startActivity, so
        // these two lines must stay in this order.
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }

    fun finishWithSlide(activity: Activity) {
        activity.finish()
        // The directions here are the mirror of startActivitySlide, so closing looks like sliding
        // back.
        activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    /** 复制文本到系统剪贴板 */
    fun copyToClipboard(ctx: Context, label: String, text: String, toastMsg: String = "已复制到剪贴板") {
        // The label is passed unchanged into the plain-text clip. The toast is always shown, even
        // when text is empty.
        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText(label, text))
        Toast.makeText(ctx, toastMsg, Toast.LENGTH_SHORT).show()
    }

    /**
     * 「全屏编辑器」，
     * 提供大屏可滚动编辑区 + 复制 / 回顶 / 到底 / 完成 四个动作。
     *
     * @param activity 当前 Activity（用于 Dialog 的 Theme）
     * @param title 顶部标题
     * @param initialText 初始内容
     * @param maxLength 字数上限（用于标题下方字数提示）
     * @param onSave 点「完成」时回调新内容
     */
    fun openFullscreenTextEditor(
        activity: Activity,
        title: String,
        initialText: String,
        maxLength: Int,
        hint: String,
        onSave: (String) -> Unit,
    ) {
        val ctx = activity
        // The full-screen theme with no title bar, together with the MATCH_PARENT window layout
        // below, makes the dialog cover the whole Activity.
        val dialog = android.app.Dialog(ctx, android.R.style.Theme_Black_NoTitleBar)
        val pad = dp(ctx, 16f)
        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(ContextCompat.getColor(ctx, R.color.bg_dark))
            fitsSystemWindows = true
        }

        // 顶部条
        val topRow = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            setPadding(dp(ctx, 12f), dp(ctx, 10f), dp(ctx, 12f), dp(ctx, 10f))
            setBackgroundColor(ContextCompat.getColor(ctx, R.color.card_dark))
        }
        val cancelBtn = TextView(ctx).apply {
            text = "取消"
            textSize = 15f
            setTextColor(ContextCompat.getColor(ctx, R.color.text_muted))
            setPadding(dp(ctx, 10f), dp(ctx, 10f), dp(ctx, 10f), dp(ctx, 10f))
            setOnClickListener { dialog.dismiss() }
        }
        val titleView = TextView(ctx).apply {
            text = title
            textSize = 16f
            setTypeface(null, android.graphics.Typeface.BOLD)
            setTextColor(ContextCompat.getColor(ctx, R.color.text_primary))
            gravity = android.view.Gravity.CENTER
        }
        // 字数计实时
        val countView = TextView(ctx).apply {
            // This starts from initialText.length. setText runs before the LengthFilter is
            // installed, so an initial text longer than maxLength is kept, and the counter can
            // read past the limit.
            text = "${initialText.length} / $maxLength 字"
            textSize = 11.5f
            setTextColor(ContextCompat.getColor(ctx, R.color.text_muted))
            gravity = android.view.Gravity.CENTER
        }
        val titleBox = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = android.view.Gravity.CENTER
            // 中间用 weight=1 让左右对称
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            addView(titleView)
            addView(countView)
        }
        val doneBtn = TextView(ctx).apply {
            text = "完成"
            textSize = 15.5f
            setTypeface(null, android.graphics.Typeface.BOLD)
            setTextColor(ContextCompat.getColor(ctx, R.color.primary))
            setPadding(dp(ctx, 12f), dp(ctx, 10f), dp(ctx, 10f), dp(ctx, 10f))
        }
        topRow.addView(cancelBtn)
        topRow.addView(titleBox)
        topRow.addView(doneBtn)

        // 分隔线
        val sep = View(ctx).apply {
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(ctx, 1f))
            setBackgroundColor(ContextCompat.getColor(ctx, R.color.surface_stroke))
        }

        // 大编辑区
        val edit = EditText(ctx).apply {
            setText(initialText)
            setHint(hint)
            setTextColor(ContextCompat.getColor(ctx, R.color.text_primary))
            setHintTextColor(ContextCompat.getColor(ctx, R.color.text_muted))
            setBackgroundColor(0x00000000)
            textSize = 15.5f
            setLineSpacing(0f, 1.45f)
            gravity = android.view.Gravity.TOP or android.view.Gravity.START
            isVerticalScrollBarEnabled = true
            overScrollMode = View.OVER_SCROLL_ALWAYS
            // LengthFilter counts UTF-16 chars, the same unit as the counter, so the two stay
            // consistent.
            filters = arrayOf(android.text.InputFilter.LengthFilter(maxLength))
            // The larger bottom padding leaves space under the last line, so it is not pressed
            // against the toolbar.
            setPadding(pad, pad, pad, dp(ctx, 36f))
            // Height 0 with weight 1 makes the editor fill whatever space the top bar and toolbar
            // leave. That space shrinks when the window resizes for the keyboard.
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f
            )
        }
        edit.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // This updates on every edit. A null CharSequence counts as 0.
                countView.text = "${s?.length ?: 0} / $maxLength 字"
            }
            override fun afterTextChanged(s: android.text.Editable?) {}
        })

        // 底部小工具条：复制全稿 / 回顶部 / 到底部
        val toolBar = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            setBackgroundColor(ContextCompat.getColor(ctx, R.color.card_dark))
            setPadding(dp(ctx, 14f), dp(ctx, 8f), dp(ctx, 14f), dp(ctx, 10f))
        }
        fun makeToolLink(text: String, color: Int, onClick: () -> Unit): TextView =
            TextView(ctx).apply {
                this.text = text
                textSize = 13f
                setTextColor(ContextCompat.getColor(ctx, color))
                setPadding(dp(ctx, 10f), dp(ctx, 8f), dp(ctx, 10f), dp(ctx, 8f))
                setOnClickListener { onClick() }
            }
        toolBar.addView(makeToolLink("复制全稿", R.color.primary) {
            // The dialog title is used as the clip label.
            copyToClipboard(ctx, title, edit.text.toString(), "已复制全部文案")
        })
        toolBar.addView(makeToolLink("回顶部", R.color.text_secondary) {
            // The caret is moved first so the EditText does not scroll back to an old caret
            // position. The scroll then resets the view.
            edit.setSelection(0)
            edit.scrollTo(0, 0)
        })
        toolBar.addView(makeToolLink("到底部", R.color.text_secondary) {
            edit.setSelection(edit.text.length)
            // post delays the scroll until after the layout pass, so the layout and height already
            // reflect the new caret position.
            edit.post {
                edit.layout?.let { lay ->
                    val y = lay.getLineTop(lay.lineCount) - edit.height + edit.paddingTop + edit.paddingBottom
                    edit.scrollTo(0, y.coerceAtLeast(0))
                }
            }
        })

        // Only this path calls onSave. Cancel, back, or dismissing the dialog any other way drops
        // the edits.
        doneBtn.setOnClickListener {
            onSave(edit.text.toString())
            dialog.dismiss()
        }
        root.addView(topRow)
        root.addView(sep)
        root.addView(edit)
        root.addView(toolBar)
        dialog.setContentView(root)
        // The window settings are applied after setContentView and before show, so the first frame
        // already uses them.
        dialog.window?.apply {
            setLayout(
                android.view.WindowManager.LayoutParams.MATCH_PARENT,
                android.view.WindowManager.LayoutParams.MATCH_PARENT,
            )
            // The keyboard stays hidden when the dialog opens. ADJUST_RESIZE shrinks the window
            // instead of panning it, so the weighted editor gets smaller and the toolbar stays
            // above the keyboard.
            setSoftInputMode(
                android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN or
                    android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            )
            // The system bars take the same color as the top bar and toolbar.
            statusBarColor = ContextCompat.getColor(ctx, R.color.card_dark)
            navigationBarColor = ContextCompat.getColor(ctx, R.color.card_dark)
        }
        dialog.show()
    }
}
