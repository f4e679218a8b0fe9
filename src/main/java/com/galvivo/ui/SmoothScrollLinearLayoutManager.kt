package com.galvivo.ui

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager

/**
 * The linear layout of a list whose smoothScrollToPosition scrolls the row into view.
 */
class SmoothScrollLinearLayoutManager(context: Context, orientation: Int, reverseLayout: Boolean) :
    LinearLayoutManager(context, orientation, reverseLayout)
