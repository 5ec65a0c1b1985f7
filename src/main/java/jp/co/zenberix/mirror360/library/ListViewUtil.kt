package jp.co.zenberix.mirror360.library

import android.widget.ListView

/**
 * Sizes the list to the sum of all row heights so it need not scroll, e.g. inside a ScrollView;
 * returns early when no adapter is set.
 */
fun setListViewHeightBasedOnChildren(listView: ListView) {
        val listAdapter = listView.adapter ?: return
        var totalHeight = 0
        val count = listAdapter.count
        if (count > 0) {
            var i = 0
            while (true) {
                val item = listAdapter.getView(i,null,listView)
                // Zero width and height specs are UNSPECIFIED, so each row reports its natural
                // height rather than one limited by the list.
                item.measure(0,0)
                totalHeight += item.measuredHeight
                if (++i >= count) break
            }
        }
        val params = listView.layoutParams
        // Adds one divider per gap between rows, e.g. 3 rows of 50px with 2px dividers give 150 +
        // 2*2 = 154; an empty adapter gives 0.
        params.height = totalHeight + listView.dividerHeight * (listAdapter.count - 1).coerceAtLeast(0)
        listView.layoutParams = params
    }
