/*
 * Moves one content view vertically during layout so that its center sits at a set fraction of the
 * height of the topmost ViewGroup ancestor. The constructor reads view ids and that fraction from
 * styled attributes, onFinishInflate turns the ids into views, and each onLayout pass measures
 * both views in global coordinates and offsets the content.
 */
package com.lenovo.leos.cloud.sync.common.widget

import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.widget.FrameLayout
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.sync.R

/**
 * Container that moves its content view so that its center sits at a configurable
 * fraction of the total height of the view hierarchy.
 */
open class EmptyViewContainer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : FrameLayout(context, attrs, defStyleAttr, defStyleRes) {
    
    private val layoutViewId: Int
    private val contentViewId: Int
    private val iconViewId: Int
    private val btnViewId: Int
    private val descViewId: Int
    /**
     * This is the fraction of the global height where the content's center goes, and -1 means no
     * shift is made.
     */
    private var verticalOffset = -1.0f
    
    /**
     * This is the reference view whose global top is the highest point the target may reach.
     */
    private var layoutView: View? = null
    private var contentView: View? = null
    private var iconView: View? = null
    private var btnView: View? = null
    private var descView: View? = null
    
    init {
        val a = context.obtainStyledAttributes(
            attrs,
            R.styleable.EmptyViewContainer,
            defStyleAttr,
            R.style.emptyViewDefault
        )
        
        if (Build.VERSION.SDK_INT >= 29) {
            saveAttributeDataForStyleable(
                context,
                R.styleable.EmptyViewContainer,
                attrs,
                a,
                defStyleAttr,
                defStyleRes
            )
        }
        
        try {
            // Indices into R.styleable.EmptyViewContainer
            layoutViewId = a.getResourceId(3, View.NO_ID)
            contentViewId = a.getResourceId(4, View.NO_ID)
            iconViewId = a.getResourceId(2, View.NO_ID)
            btnViewId = a.getResourceId(0, View.NO_ID)
            descViewId = a.getResourceId(1, View.NO_ID)
            verticalOffset = a.getFloat(5, -1.0f)
            // Values above 1 become 1 and any negative value becomes -1, the disabled state that
            // onLayout checks.
            if (verticalOffset > 1.0f) {
                verticalOffset = 1.0f
            } else if (verticalOffset < 0.0f) {
                verticalOffset = -1.0f
            }
        } finally {
            a.recycle()
        }
    }
    
    override fun onFinishInflate() {
        super.onFinishInflate()
        // When no layout view id is set or found, the container itself is used. Clipping is turned
        // off so that the offset content can still be drawn outside its parent's bounds.
        layoutView = findViewById<View>(layoutViewId) ?: this
        (layoutView as? ViewGroup)?.clipChildren = false
        contentView = findViewById(contentViewId)
        iconView = findViewById(iconViewId)
        btnView = findViewById(btnViewId)
        descView = findViewById(descViewId)
        LogUtil.d("EmptyViewContainer", "find view $layoutView verticalOffset $verticalOffset")
    }
    
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        val childView = contentView ?: return
        val parentView = layoutView ?: return
        if (verticalOffset >= 0f) {
            tempRect.setEmpty()
            parentView.getGlobalVisibleRect(tempRect)
            val parentTop = tempRect.top
            tempRect.setEmpty()
            childView.getGlobalVisibleRect(tempRect)
            val height = tempRect.bottom - tempRect.top
            // For example, a global height of 2000 and a fraction of 0.4 give a target of 800,
            // which is never placed above the layout view's top. A child 300 high with its top at
            // 200 has a half height of 150, so it moves by 800 - (200 + 150) = 450.
            val offsetY = (getGlobalHeight() * verticalOffset).toInt().coerceAtLeast(parentTop)
            val offset: Int
            val halfHeight = height / 2
            if (offsetY >= halfHeight) {
                offset = offsetY - (tempRect.top + halfHeight)
            } else {
                // The target is too close to the top for the child to be centered on it, so the
                // child's top is aligned with the layout view's top instead.
                offset = parentTop - tempRect.top
            }
            childView.offsetTopAndBottom(offset)
        }
    }
    
    private val tempRect = Rect()
    
    /**
     * Climbs the parent chain and returns the measured height of the highest ViewGroup ancestor,
     * stopping at the first parent that is not a ViewGroup. With no ViewGroup parent, it returns
     * this view's own height.
     */
    private fun getGlobalHeight(): Int {
        var height = measuredHeight
        var parent: ViewParent? = getParent()
        while (parent != null) {
            height = (parent as? ViewGroup)?.measuredHeight ?: break
            parent = (parent as ViewGroup).parent
        }
        return height
    }
}
