/*
 * Button that carries an area's ID string alongside its view.
 */
package com.example.mytrekking

import android.content.Context
import android.widget.Button

class AreaButton(context: Context, val AreaID: String) : Button(context)
