/*
 * Holds a numeric type and changeable display text for one settings entry.
 */
package com.draletec.totescan

class SettingsItems(val type: Int, var text: String) {}
