/*
 * Top-level helpers compiled into the JVM class a0_2. They include lookup tables that map small
 * codes to other codes, flags or names and throw NullPointerException for any code outside their
 * range. The rest are small arithmetic and hashing formulas, string and StringBuilder
 * concatenations, and checks that throw or report. The functions share no state and can be called
 * in any order.
 */
@file:JvmName("a0_2")

package com.google.protobuf

import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.internal.Intrinsics
import reporting.ErrorReporter

const val a: Int = 1

/**
 * Bit 0x80 is always set; for example, a(1, 2, 4) = 7 or 0x80 = 135.
 */
fun a(a: Int, b: Int, c: Int): Int = a or b or c or 0x80

fun b(value: Int): Int {
    return when (value) {
        1 -> 1
        2 -> -1
        else -> throw NullPointerException()
    }
}

/**
 * Inputs 1–4 give 0–3, then 5–11 jump to 7–13, so 4, 5 and 6 are never returned; for example, c(5)
 * = 7.
 */
fun c(fieldType: Int): Int {
    return when (fieldType) {
        1 -> 0
        2 -> 1
        3 -> 2
        4 -> 3
        5 -> 7
        6 -> 8
        7 -> 9
        8 -> 10
        9 -> 11
        10 -> 12
        11 -> 13
        else -> throw NullPointerException()
    }
}

/**
 * Only 4 and 5 give true; 1–3 give false.
 */
fun d(kind: Int): Boolean {
    return when (kind) {
        1 -> false
        2 -> false
        3 -> false
        4 -> true
        5 -> true
        else -> throw NullPointerException()
    }
}

/**
 * Example: e(5, 1, 2, 10) = (5 − 1) * 2 + 10 = 18.
 */
fun e(value: Float, offset: Float, scale: Float, base: Float): Float {
    return (value - offset) * scale + base
}

fun f(a: Int, sizeA: Int, sizeB: Int): Int {
    return r_2.I(a) + sizeA + sizeB
}

fun g(a: Int, sizeA: Int, sizeB: Int, sizeC: Int): Int {
    return r_2.J(a) + sizeA + sizeB + sizeC
}

/**
 * Example: "a".hashCode() is 97, so h(1, 2, "a") = (97 + 1) * 2 = 196; overflow wraps silently.
 */
fun h(value: Int, baseHash: Int, hashA: String): Int {
    return (hashA.hashCode() + value) * baseHash
}

fun i(index: Int, s: String): String = s + index

fun j(recyclerView: RecyclerView, sb: StringBuilder): String {
    sb.append(recyclerView.C())
    return sb.toString()
}

/**
 * The order is prefix, index, s, count, so k("x", 1, 2, "y") gives "x1y2".
 */
fun k(prefix: String, index: Int, count: Int, s: String): String {
    return prefix + index + s + count
}

fun l(a: String, b: String): String = a + b

/**
 * This mutates the caller's builder and returns its whole content, not just the appended part.
 */
fun m(sb: StringBuilder, value: Int, text: String): String {
    sb.append(value)
    sb.append(text)
    return sb.toString()
}

fun n(value: Int, prefix: String, suffix: String): StringBuilder {
    return StringBuilder(prefix).append(value).append(suffix)
}

fun o(
    prefix: String,
    first: Int,
    middle: String,
    second: Int,
    suffix: String
): StringBuilder = StringBuilder(prefix).append(first).append(middle).append(second).append(suffix)

/**
 * Only a value of exactly 0 throws; any other value returns normally.
 */
fun p(value: Int, paramName: String) {
    if (value == 0) {
        val exception = NullPointerException(Intrinsics.createParameterIsNullExceptionMessage(paramName))
        Intrinsics.sanitizeStackTrace(exception, Intrinsics::class.java.name)
        throw exception
    }
}

fun q(code: Int, message: String, category: String) {
    ErrorReporter.report(category, message + code)
}

/**
 * Returns only for null; any non-null argument throws.
 */
fun r(obj: Any?) {
    if (obj != null) throw ClassCastException()
}

/**
 * addSuppressed is called by reflection, and any Exception from the lookup or the call is
 * swallowed.
 */
fun s(throwable: Throwable, suppressed: Throwable) {
    try {
        Throwable::class.java.getDeclaredMethod("addSuppressed", Throwable::class.java).invoke(throwable, suppressed)
    } catch (_: Exception) {
    }
}

fun t(obj: Any?): Boolean = obj != null

/**
 * Integer division truncates: u(7, 3, 2, 1) = 21 / 2 + 1 = 11; a divisor of 0 throws
 * ArithmeticException.
 */
fun u(count: Int, multiplier: Int, divisor: Int, baseValue: Int): Int {
    return (count * multiplier) / divisor + baseValue
}

fun v(prefix: String, suffix: String): String = prefix + suffix

fun w(side: Int): String {
    return when (side) {
        1 -> "NONE"
        2 -> "LEFT"
        3 -> "TOP"
        4 -> "RIGHT"
        5 -> "BOTTOM"
        6 -> "BASELINE"
        7 -> "CENTER"
        8 -> "CENTER_X"
        9 -> "CENTER_Y"
        else -> throw NullPointerException()
    }
}
