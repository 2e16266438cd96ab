/*
 * Mutable holder pairing an integer goTo value with a text string.
 */
package com.drabeza.powfolio.models

class InteractivePaths {
    var goTo: Int = 0
    var text: String = ""
}
