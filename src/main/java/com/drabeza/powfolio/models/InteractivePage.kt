/*
 * Mutable holder of a page number, its Page and a nullable InteractivePaths list.
 */
package com.drabeza.powfolio.models

import com.drabeza.powfolio.models.parse.Page

class InteractivePage {
    var pageNumber: Int = 0
    var paths: MutableList<InteractivePaths>? = null
    var page: Page? = null
}
