package com.evvavo.calc

import android.app.Activity
import android.content.Intent
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.TextView
import androidx.appcompat.widget.ActionMenuView
import com.google.android.material.textfield.TextInputLayout
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowListPopupWindow
import org.robolectric.shadows.ShadowLooper

/** Starts the calculator as the launcher does, or with the extras of another screen's intent. */
fun startCalculator(intent: Intent? = null): CalcPrestamosActivity =
    (if (intent == null) Robolectric.buildActivity(CalcPrestamosActivity::class.java)
    else Robolectric.buildActivity(CalcPrestamosActivity::class.java, intent)).setup().get()

fun Activity.field(id: Int): TextView = findViewById<TextInputLayout>(id).editText!!

fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

fun CalcPrestamosActivity.fill(monto: String, interes: String, tiempo: String) {
    field(R.id.txt_monto).text = monto
    field(R.id.txt_interes).text = interes
    field(R.id.txt_tiempo).text = tiempo
}

/** The shown view that holds this text, a label or a snackbar's message. */
fun Activity.viewWithText(text: String): View? {
    fun find(view: View): View? = when {
        view is TextView && view.text.toString() == text && view.isShown -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
        else -> null
    }
    ShadowLooper.idleMainLooper()
    return find(window.decorView)
}

/** Taps the button that shows this text. */
fun Activity.click(text: String) {
    viewWithText(text)!!.performClick()
    ShadowLooper.idleMainLooper()
}

/** Picks a period from the dropdown's list, as a user taps it. */
fun CalcPrestamosActivity.pickPeriod(position: Int) {
    findViewById<AutoCompleteTextView>(R.id.ddl_periodo).showDropDown()
    val list = ShadowListPopupWindow.getLatestListPopupWindow().listView!!
    list.performItemClick(list.adapter.getView(position, null, list), position, position.toLong())
    ShadowLooper.idleMainLooper()
}

/** The calculator after 1000 at 12% over 1 year has been computed. */
fun computedCalculator(): CalcPrestamosActivity = startCalculator().apply {
    fill("1000", "12", "1")
    click(getString(R.string.btnCalcular))
}

/** The options menu that the action bar holds, as the activity created and prepared it. */
fun Activity.menu(): Menu {
    invalidateOptionsMenu()
    ShadowLooper.idleMainLooper()
    fun find(view: View): Menu? = when (view) {
        is ActionMenuView -> view.menu
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
        else -> null
    }
    return find(window.decorView)!!
}
