package com.evvavo.calc

/**
 * Key for the string array of results passed between the activities.
 */
internal const val BUNDLE_VALUES = "values"
private const val TAG = "CalcPrestamosActivity"
private const val VALUE_VISIBILITY = "visibility"
private const val VALUE_CURRENT_PERIOD_INDEX = "periodIndex"
private const val VALUE_AMOUNT = "amount"
private const val VALUE_TIME = "cuotas"
private const val VALUE_INTERES = "interes"
