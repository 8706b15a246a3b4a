/*
 * Defines seven named enum constants with no fields or methods.
 */
package com.ads.library;

public enum ProjectAdUnitId {
	/**
	 * Reordering these constants changes each one's ordinal() value.
	 */
	Calculadora_Prestamos,
	Horn_App,
	Original_Flashlight,
	Shake_Soda,
	Sirens_Sounds,
	Sounds_Effects,
	Sounds_Animals;
}
