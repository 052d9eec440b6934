/*
 * Shows a horizontally scrollable strip of tag views built from TabBarItem entries and reports
 * selection changes to a TagSelectionListener. layoutTabs inflates one view per item, gives each a
 * fresh id, and uses a ConstraintSet to place them in one row or, when toggled is true, in rows
 * that fit the measured width. onMeasure calls layoutTabs on every pass, so the layout follows the
 * current width. layoutTabs also records a scroll offset that onLayout applies when the bounds
 * change.
 */
package com.braroto.oss.barista.tabs

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.TextView
import android.widget.ToggleButton

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet

import sk.com.talsavia.R

import java.util.concurrent.atomic.AtomicInteger

class ANTagListView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : HorizontalScrollView(context, attrs, defStyle) {
    val DEFAULT_GAP_TEXT_ICON = 8
    var MIN_VERTICAL_MARGIN = 8
    /**
     * Space in dp kept between the strip's edges and the outer tags; scrollToSelected also uses it
     * as its scroll margin.
     */
    private val SCROLL_EDGE_GAP = 16
    var GAP_BETWEEN_BUTTON = 4
    val FIXED_WRAP_GUTTER_MIN = 16

    var multiline = true
    /**
     * Number of rows from the last layoutTabs call; more than one row makes the toggle button
     * visible.
     */
    var rowCount = 0
    var onTagSelectedListener: TagSelectionListener? = null
    /**
     * Scroll offset in pixels recorded for the selected tag by layoutTabs; onLayout assigns it to
     * scrollX.
     */
    var selectedIdPos = -1
    /**
     * Assigning only scrolls; highlighting and listener calls happen in selectItem.
     */
    var selectedItem: TabBarItem? = null
        set(item) {
            field = item
            scrollToSelected()
        }

    interface TagSelectionListener {
        fun onTagSelected(tabBarItem: TabBarItem)
        fun onTagReselected(tabBarItem: TabBarItem)
        fun onTagDeselected(tabBarItem: TabBarItem)
    }

    var rowViews = ArrayList<ConstraintLayout>()
    val constraintLayout: ConstraintLayout
    var items = ArrayList<TabBarItem>()

    var lastPosition = 0

    var tabBarViews = ArrayList<View>()
    var toggleButton: ToggleButton? = null

    /**
     * True wraps tags into several rows; each assignment rebuilds the layout.
     */
    var toggled = false
        set(value) {
            field = value
            layoutTabs()
        }
    var wrapper: View? = null
    var mOnScrollChangedListener: ViewTreeObserver.OnScrollChangedListener? = null

    init {
        constraintLayout = ConstraintLayout(context)

        addView(constraintLayout, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT))
        selectedIdPos = -1
    }

    private fun createTabView(name: String): View {
        val tabView = inflate(context, R.layout.vellezo_ofw_view_tag_item, null)
        val tabTitle = tabView.findViewById<TextView>(R.id.txt_name)
        tabTitle.text = name
        return tabView
    }

    fun setTagSelectedListener(listener: TagSelectionListener) {
        this.onTagSelectedListener = listener
    }

    fun addItem(item: TabBarItem) {
        this.items.add(item)
        layoutTabs()
    }

    /**
     * Truncates toward zero, so 8 dp at density 2.625 gives 21 px.
     */
    fun dpToPx(dp: Int): Int {
        return (dp * resources.displayMetrics.density).toInt()
    }

    /**
     * Discards and re-inflates every tag view, so views and ids from earlier calls are replaced.
     * It reads measuredWidth, which is 0 before the first measure pass; in toggled mode a width of
     * 0 puts each tag of nonzero width on its own row.
     */
    fun layoutTabs() {
        val margin = dpToPx(MIN_VERTICAL_MARGIN)

        val width = measuredWidth

        constraintLayout.minWidth = measuredWidth
        constraintLayout.removeAllViews()

        var currentItemId = 0

        val idList = ArrayList<Int>()
        tabBarViews.clear()

        for (item in items) {
            val view: View = createTabView(item.name)
            view.tag = item.slug

            view.id = generateId()
            item.view = view

            idList.add(view.id)

            constraintLayout.addView(view)
            tabBarViews.add(view)

            view.setOnClickListener { selectItem(item) }

            // Re-applies the highlight to the new view of the current selection and keeps its id
            // for the offset computed below.
            if (selectedItem == item) {
                item.select()
                currentItemId = view.id
            } else {
                item.deselect()
            }
        }

        val constraintSet = ConstraintSet().apply { clone(constraintLayout) }

        val gap = dpToPx(SCROLL_EDGE_GAP)
        val wrapGap = dpToPx(GAP_BETWEEN_BUTTON)
        var rows = 0
        var currentWidth = 0
        var leadingId = 0
        // sides: 3 top, 4 bottom, 6 start, 7 end; id 0 is the parent
        for (i in idList.indices) {
            val id = idList[i]

            // Style 2 is the packed chain, and bias 0 pushes it to the start.
            constraintSet.setHorizontalChainStyle(id, 2)
            constraintSet.setHorizontalBias(id, 0F)
            tabBarViews[i].measure(0, 0)

            val viewWidth = tabBarViews[i].measuredWidth
            val maxWidth = width

            if (currentItemId == idList[i]) {
                // The row width before this tag, minus the edge gap, so the first tag gives -gap.
                selectedIdPos = currentWidth - gap
            }

            // When not toggled, every tag joins the first row. When toggled, with width 300, gap
            // 16, wrapGap 4 and tags 100 px wide, the row width is 116 after the first tag and 220
            // after the second; 320 does not fit, so the third tag starts row two.
            if (i != 0 && (!toggled || currentWidth + viewWidth <= maxWidth)) {
                constraintSet.connect(idList[i], 3, leadingId, 3, 0)
                constraintSet.connect(idList[i], 6, idList[i - 1], 7, wrapGap)
                currentWidth += viewWidth + wrapGap
            } else { // create new line Top
                rows++

                if (i == 0) {
                    constraintSet.connect(idList[i], 3, 0, 3, margin)
                } else {
                    constraintSet.connect(idList[i], 3, leadingId, 4, wrapGap)
                }
                constraintSet.connect(idList[i], 6, 0, 6, gap)
                leadingId = idList[i]
                currentWidth = gap + viewWidth
            }
            // Matches only the last tag, because every item was added as a child. It pins the
            // bottom so the height covers all rows, and in single-row mode it also pins the end.
            if (i == constraintLayout.childCount - 1) {
                constraintSet.connect(idList[i], 4, 0, 4, margin)
                if (!toggled) {
                    constraintSet.connect(idList[i], 7, 0, 7, gap)
                }
                currentWidth += gap
            }
        }

        rowCount = rows
        constraintSet.applyTo(constraintLayout)
        // Shows the toggle when tags wrap or when the single row is wider than the view.
        if (rowCount > 1 || measuredWidth < currentWidth) {
            toggleButton?.visibility = VISIBLE
        } else {
            toggleButton?.visibility = GONE
        }
        requestLayout()
    }

    fun clearItems() {
        items.clear()
    }

    /**
     * Acts only in single-row mode. With left 400, tag width 100, gap 16, view width 300 and
     * scrollX 0, the right edge 516 passes 300, so it scrolls to 216. A tag left of scrollX, or
     * forceToRight, scrolls to left minus gap.
     */
    fun scrollToSelected(forceToRight: Boolean = false) {
        val view = selectedItem?.view
        if (view != null) {
            val left = view.x.toInt()

            if (!toggled) {
                if (left >= scrollX && !forceToRight) {
                    if (left + view.measuredWidth + dpToPx(SCROLL_EDGE_GAP)
                        > scrollX + measuredWidth
                    ) {
                        smoothScrollTo(left + view.measuredWidth + dpToPx(SCROLL_EDGE_GAP) - measuredWidth, 0)
                    } else {
                        smoothScrollTo(scrollX, 0)
                    }
                } else {
                    smoothScrollTo(left - dpToPx(SCROLL_EDGE_GAP), 0)
                }
            }
        }
    }

    /**
     * Clicking the selected tag only reports onTagReselected. Otherwise the old tag is
     * unhighlighted and reported first, then the new one. selectedItem is set before these
     * callbacks, so listeners see the new selection.
     */
    fun selectItem(item: TabBarItem) {
        val currentItem = selectedItem
        if (currentItem == item) {
            if (currentItem != null) {
                onTagSelectedListener?.onTagReselected(item)
            }
            return
        }
        selectedItem = item
        if (currentItem != null) {
            currentItem.deselect()
            onTagSelectedListener?.onTagDeselected(currentItem)
        }

        item.select()
        onTagSelectedListener?.onTagSelected(item)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // Applies the offset recorded by layoutTabs after a layout that changes the view's bounds.
        if (changed) {
            scrollX = selectedIdPos
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Measures without the old tags to get the width, lets layoutTabs rebuild at that width,
        // then measures again to size the new content.
        constraintLayout.removeAllViews()
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        layoutTabs()
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    companion object {
        private val nextViewId = AtomicInteger(1)

        /**
         * Generates a new view id.
         * <p/>
         * On API level 17 and higher, this method calls {@link View#generateViewId}.
         * On older API levels, this is equivalent to {@link #allocateId}.
         */
        public fun generateId(): Int {
            if (Build.VERSION.SDK_INT < 17) {
                return allocateId()
            } else {
                return View.generateViewId()
            }
        }

        /**
         * Allocates a new view id from the shared counter.
         */
        fun allocateId(): Int {
            // Retries the compare-and-set up to eleven times when another thread moves the counter
            // between the read and the write. It returns the value from before the increment, so
            // the first id is 1.
            for (i in 0..10) {
                val current = counter.get()
                var next = current + 1
                // wrap around past 0x00FFFFFF
                if (next > 16777215) next = 1

                if (counter.compareAndSet(current, next)) {
                    return current
                }
            }
            return 432432532
        }

        val counter: AtomicInteger
            get() = nextViewId
    }
}
