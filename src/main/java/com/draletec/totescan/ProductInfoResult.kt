package com.draletec.totescan

// Result of a product lookup
// title: product name
// pic: url of a product image

class ProductInfoResult
    (val ret: Int,
     val title: String,
     val asin: String,
     val pic: String,
     val url: String)
