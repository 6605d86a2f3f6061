/*
 * A Button that carries the string ID given at construction as ItemID.
 */
package com.example.mytrekking

import android.content.Context
import android.widget.Button

class ItemButton(context: Context, itemid: String) : Button(context)  {
    val ItemID = itemid
}
