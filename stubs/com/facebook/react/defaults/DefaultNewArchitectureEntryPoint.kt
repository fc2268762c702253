// Stand-in for React Native's DefaultNewArchitectureEntryPoint (see README.md). Nothing here loads
// the new architecture, so fabric stays off.
package com.facebook.react.defaults

object DefaultNewArchitectureEntryPoint {
  val fabricEnabled: Boolean = false
}
