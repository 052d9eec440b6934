/*
 * A horizontally scrolling tab strip that rebuilds every tab view inside one ConstraintLayout
 * whenever the items, the selection or the measured size change. addTab, the selectedItem setter
 * and onMeasure all call updateTabs, which inflates one view per TagData, styles the selected one,
 * then chains the views with margins chosen from the tab count and showType. Tab clicks go through
 * selectTab, which sets selectedItem (and so rebuilds) before it notifies the listener. The width
 * used to size tabs is the bar's measuredWidth, so tab sizing depends on onMeasure running first.
 */
package com.braroto.oss.barista.tabs

import sk.com.talsavia.R
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.viewpager.widget.ViewPager
import java.util.concurrent.atomic.AtomicInteger

/**
 * HorizontalScrollView accepts a single direct child, so all tabs live inside constraintLayout
 * rather than being added to the bar itself.
 */
class ANTabBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : HorizontalScrollView(context, attrs, defStyleAttr) {
    /**
     * These margin and gap values are in dp and pass through dpToPx before use. The five-or-less
     * gap applies only to exactly five tabs, because four or fewer is tested first.
     */
    var MIN_VERTICAL_MARGIN = 0                             // Minimum Vertical Margin for Tabs
    var MIN_HORITONTAL_MARGIN = 15                          // Minimum Horizontal Margin for Tabs
    var GAP_BETWEEN_TAB_FOUR_OR_LESS = 37                   // Gap if number of tabs is 4 or less.
    var GAP_BETWEEN_TAB_FIVE_OR_LESS = 27                   // Gap if number of tabs is 5 or less.
    var GAP_BETWEEN_TAB_SIX_OR_MORE = 20                    // Gap if number of tabs are 6 or more.
    val constraintLayout: ConstraintLayout = ConstraintLayout(context) // Layout to use
    var indicatorShown = true                               // True if the indicator are to be shown.
    var items = ArrayList<TagData>()                        // Items shown in the tab bar.
    /**
     * The inflated layout must contain a TextView with id txt_name, and when indicatorShown is
     * true it must also contain a view_bottom_line view.
     */
    var customTabViewRedId = R.layout.vellezo_ofw_view_tab_item
    var onTabSelectedListener: TabSelectionListener? = null
    /**
     * With 0, spacing depends on the tab count. Any other value uses the packed, left-biased
     * layout with the six-or-more gap for every count.
     */
    var showType = 0
    /**
     * When true, unselected tabs are bold as well, so only the colour and indicator set the
     * selected tab apart.
     */
    var selectedBold = false
    var selectedItem: TagData? = null
        set(value) {
            field = value
            updateTabs()
        }

    // ViewPager to associate with Tab Bar
    var viewPager: ViewPager? = null

    init {
        this.addView(constraintLayout, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ))
    }

    private fun createTabView(name: String): View {
        // With a null root, the inflated view gets default wrap_content params when it is added to
        // the ConstraintLayout.
        val v = View.inflate(context, customTabViewRedId, null)
        val title = v.findViewById<TextView>(R.id.txt_name)
        title.text = name
        return v
    }

    /**
     * Stores the view pager associated with this Tab Bar.
     * @param viewPager ViewPager Object
     * @param setTabSelected Currently unused. :Default: true.
     * @param smoothScroll Currently unused. :Default: false.
     */
    fun bindViewPager(viewPager: ViewPager, setTabSelected : Boolean = true, smoothScroll: Boolean = false) {
        this.viewPager = viewPager
    }

    // Set Tab Listener
    fun setTabListener(listener: TabSelectionListener) {
        this.onTabSelectedListener = listener
    }

    fun addTab(tabBarItem: TagData) {
        this.items.add(tabBarItem)
        updateTabs()
    }

    fun dpToPx(dp: Int): Int {
        val density = resources.displayMetrics.density
        return (dp.toFloat() * density).toInt()
    }

    /**
     * Compares with ==, which is equals, so it returns the first item equal to tab, or -1 when
     * there is none.
     */
    fun indexOfTab(tab: TagData): Int {
        var index = 0
        for (thisTab in this.items) {
            if (thisTab == tab) {
                return index
            }
            index++
        }
        return -1
    }

    fun getTab(position: Int): TagData? {
        // Out-of-range positions return null instead of throwing.
        return if (position < 0 || position >= this.items.size) {
            null
        } else {
            this.items[position]
        }
    }

    fun hasMultipleTabs(): Boolean {
        return items.size > 1
    }

    fun updateTabs() {
        // With zero or one tab the whole bar is GONE, but the views are still rebuilt below.
        visibility = if (hasMultipleTabs()) View.VISIBLE else View.GONE
        // This is 0 before the first measure pass. In that case minWidth and the two-tab
        // minimumWidth are also 0 until onMeasure calls this again.
        val screen_width = measuredWidth
        constraintLayout.minWidth = screen_width
        constraintLayout.removeAllViews()
        val view = View(context)
        view.id = generateViewId()
        view.setBackgroundColor(Color.RED)
        val constraintSet = ConstraintSet()
        constraintSet.clone(constraintLayout)
        constraintSet.constrainHeight(view.id, 1)
        constraintSet.connect(view.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0)
        constraintSet.connect(view.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.START, 0)
        constraintSet.connect(view.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.END, 0)

        val arrViews = ArrayList<Int>()
        for (item in items) {
            val v = createTabView(item.name)
            // The slug tag lets callers find a tab's view with findViewWithTag.
            v.tag = item.slug
            v.id = generateViewId()
            arrViews.add(v.id)
            constraintLayout.addView(v)
            v.setOnClickListener { selectTab(item) }
            if (selectedItem == item) {
                val title = v.findViewById<TextView>(R.id.txt_name)
                title.setTypeface(null, Typeface.BOLD)
                title.setTextColor(title.resources.getColor(R.color.colorVellezoTabButtonEnabledTextColor))
                if (indicatorShown) {
                    v.findViewById<View>(R.id.view_bottom_line).visibility = View.VISIBLE
                }
            } else {
                val title = v.findViewById<TextView>(R.id.txt_name)
                if (!selectedBold) title.setTypeface(null, Typeface.NORMAL) else title.setTypeface(null, Typeface.BOLD)
                title.setTextColor(title.resources.getColor(R.color.colorVellezoTabButtonDisabledTextColor))
                if (indicatorShown) {
                    v.findViewById<View>(R.id.view_bottom_line).visibility = View.INVISIBLE
                }
            }
        }
        // Cloned after all tab views are added, so the set holds an entry for every tab id.
        val constraintSet1 = ConstraintSet()
        constraintSet1.clone(constraintLayout)

        dpToPx(MIN_VERTICAL_MARGIN)
        // Margin between the outer tabs and the parent edges
        var horGap = dpToPx(MIN_HORITONTAL_MARGIN)
        // Margin between neighbouring tabs
        var tabGap = 0

        // Example for showType 0: with 2 tabs on a 360px-wide bar, each tab gets a minimumWidth of
        // 180 and no outer margin. With 3 tabs the chain is spread-inside (style 1), with 37dp
        // gaps and 15dp outer margins. With 5 tabs the chain is packed (style 2). With 6 or more
        // it is packed and biased to the start, which lets the strip scroll.
        for (i in arrViews.indices) {
            if (showType == 0) {
                if (arrViews.size <= 2) {
                    val v = constraintLayout.getViewById(arrViews[i])
                    v.minimumWidth = screen_width / arrViews.size
                    horGap = 0
                } else if (arrViews.size <= 4) {
                    constraintSet1.setHorizontalChainStyle(arrViews[i], 1)
                    tabGap = dpToPx(GAP_BETWEEN_TAB_FOUR_OR_LESS)
                } else if (arrViews.size <= 5) {
                    constraintSet1.setHorizontalChainStyle(arrViews[i], 2)
                    tabGap = dpToPx(GAP_BETWEEN_TAB_FIVE_OR_LESS)
                } else {
                    constraintSet1.setHorizontalChainStyle(arrViews[i], 2)
                    constraintSet1.setHorizontalBias(arrViews[i], 0.0f)
                    tabGap = dpToPx(GAP_BETWEEN_TAB_SIX_OR_MORE)
                }
            } else {
                constraintSet1.setHorizontalChainStyle(arrViews[i], 2)
                constraintSet1.setHorizontalBias(arrViews[i], 0.0f)
                tabGap = dpToPx(GAP_BETWEEN_TAB_SIX_OR_MORE)
            }

            constraintSet1.connect(arrViews[i], ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0)
            constraintSet1.connect(arrViews[i], ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0)
            // childCount equals the tab count here, because removeAllViews ran earlier and only
            // tab views were added. The first tab is therefore pinned to the parent start, and the
            // last tab to the parent end. A single tab gets only the start link.
            if (i == 0) {
                constraintSet1.connect(arrViews[i], ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, horGap)
            } else if (i == constraintLayout.childCount - 1) {
                // Linking the previous view's end to this view's start, and this view's start back
                // to the previous end, is what makes ConstraintLayout treat the tabs as one
                // horizontal chain. Only the chain head's style and bias take effect.
                constraintSet1.connect(arrViews[i - 1], ConstraintSet.END, arrViews[i], ConstraintSet.START, 0)
                constraintSet1.connect(arrViews[i], ConstraintSet.START, arrViews[i - 1], ConstraintSet.END, tabGap)
                constraintSet1.connect(arrViews[i], ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, horGap)

            } else {
                constraintSet1.connect(arrViews[i - 1], ConstraintSet.END, arrViews[i], ConstraintSet.START, 0)
                constraintSet1.connect(arrViews[i], ConstraintSet.START, arrViews[i - 1], ConstraintSet.END, tabGap)
            }
        }
        // None of the connections above affect layout until this call.
        constraintSet1.applyTo(constraintLayout)
    }

    /**
     * Select a given tab
     * @param tab Tab to select
     */
    fun selectTab(tab: TagData) {
        // Reselection fires only when the tab equals a non-null current selection. For a new tab,
        // assigning selectedItem rebuilds the bar first, then onTabUnselected fires for the old
        // tab before onTabSelected fires for the new one.
        val previousItem = this.selectedItem
        if (previousItem == tab) {
            // Reselect Tab
            if (previousItem != null) {
                if (this.onTabSelectedListener != null) {
                    this.onTabSelectedListener!!.onTabReselected(tab)
                }
            }
        } else {
            // Select New Tab, Unselect Previous Tab
            this.selectedItem = tab
            if (previousItem != null) {
                if (this.onTabSelectedListener != null) {
                    this.onTabSelectedListener!!.onTabUnselected(previousItem)
                }
            }
            if (this.onTabSelectedListener != null) {
                this.onTabSelectedListener!!.onTabSelected(tab)
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The first measure runs with no tabs, to obtain measuredWidth. updateTabs then rebuilds
        // the tabs with that width, and the second measure sizes the new children. Every measure
        // pass recreates all tab views.
        constraintLayout.removeAllViews()
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        updateTabs()
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    interface TabSelectionListener {
        fun onTabSelected(tab: TagData)
        fun onTabReselected(tab: TagData)
        fun onTabUnselected(tab: TagData)
    }

    companion object {
        private val nextViewId = AtomicInteger(1)

        fun generateViewId(): Int {
            // View.generateViewId exists only from API 17, so older devices use the local counter.
            return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                generateCompatViewId()
            } else {
                View.generateViewId()
            }
        }

        /**
         * This is a compare-and-set loop of up to 11 attempts that returns the value before the
         * increment. Ids wrap after 16777215 back to 1, which keeps them below the range used by
         * resource ids that carry a nonzero top byte. For example, a counter at 16777215 returns
         * 16777215 and stores 1.
         */
        fun generateCompatViewId(): Int {
            for (attempt in 0..10) {
                val result = getCounter().get()
                var newValue = result + 1
                if (newValue > 16777215) {
                    newValue = 1
                }
                if (getCounter().compareAndSet(result, newValue)) {
                    return result
                }
            }
            // Fixed fallback id when the counter kept changing concurrently
            return 432432532
        }

        /**
         * All callers share this single counter, which starts at 1.
         */
        fun getCounter(): AtomicInteger {
            return nextViewId
        }
    }
}
