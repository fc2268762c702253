package mx.fenreza.download

import kotlin.text.Regex

/**
 * Lowercase hex only; used with matches, so the whole string must fit.
 */
val reportUuid = Regex("[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}")

val reportMime = mapOf(
  "csv" to "text/csv",
  "xlsx" to "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
  "pdf" to "application/pdf"
)
