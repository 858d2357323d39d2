/*
 * Holds a list of Results, and the class has no other members.
 */
package com.draletec.totescan

class HomeFeed(val res: List<Results>)
