/*
 * A button whose label is a test location's title, sized to wrap its content inside a
 * LinearLayout.
 */
package com.example.mytrekking

import android.content.Context
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout

class TestLocationButton(context: Context, private val testLoc: TestLocation): Button(context) {
    init {
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        text = testLoc.title
    }
}
