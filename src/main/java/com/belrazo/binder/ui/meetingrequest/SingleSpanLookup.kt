package com.belrazo.binder.ui.meetingrequest

import androidx.recyclerview.widget.GridLayoutManager

// Every time slot takes a single column
class SingleSpanLookup : GridLayoutManager.SpanSizeLookup() {
    /**
     * Each slot fills one column, giving two slots per row.
     */
    override fun getSpanSize(position: Int): Int {
        return 1
    }
}
