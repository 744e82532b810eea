/*
 * Returns whatever saveVideoToGallery reports for the given file.
 */
package com.syritor.assistant.ui

import java.io.File

fun MainActivity.saveVideoOk(file: File): Boolean {
  return saveVideoToGallery(file)
}
