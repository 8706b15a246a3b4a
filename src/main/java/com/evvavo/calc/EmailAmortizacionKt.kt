package com.evvavo.calc

// Logging tag id used to search log data
private const val TAG = "EmailAmortizacion"
