/*
 * Lets app.errors code name errors.ErrorHandler without a cross-package import.
 */
package app.errors

typealias ErrorHandler = errors.ErrorHandler
