// Stand-in for Material's MaterialSwitch, whose library can't link here: a plain AppCompat switch.
package com.google.android.material.materialswitch

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.SwitchCompat

class MaterialSwitch(context: Context, attrs: AttributeSet?) : SwitchCompat(context, attrs)
