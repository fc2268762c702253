/*
 * Carries a result code that download returns as its failure code.
 */
package mx.fenreza.download

class ReportFailure(val code: String) : Exception()
