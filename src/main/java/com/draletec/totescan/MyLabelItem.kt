/*
 * Holds one label sheet's file reference and its creation time.
 */
package com.draletec.totescan

class MyLabelItem(val file:String, val created:String);
