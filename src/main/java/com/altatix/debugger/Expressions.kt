/*
 * Evaluates expressions in a paused frame and turns text into values for setting slots, all
 * without invoking code in the program. evaluate looks for a comparison operator; with none, it
 * returns the single operand's value. Otherwise it resolves both sides through operand, reduces
 * them with plain and returns a mirrored boolean. operand tries a literal first, then resolves a
 * path from this, a local or a field of the frame's class, and walks the rest through member.
 * mirror serves setValue, turning text into a value of a given slot type.
 */
package com.altatix.debugger

import com.sun.jdi.ArrayReference
import com.sun.jdi.ObjectReference
import com.sun.jdi.PrimitiveValue
import com.sun.jdi.StackFrame
import com.sun.jdi.StringReference
import com.sun.jdi.Value
import com.sun.jdi.VirtualMachine

/**
 * The expressions a pause can read without running code in the program: a literal, a path such
 * as `order.items[0].price` or `args.length`, or two of them compared (`count > 3`).
 */
internal object Expressions {
    /**
     * The lazy left side makes the first operator position win. Because "<=" comes before "<" in
     * the alternation, "a<=b" reads as a <= b rather than a < "=b".
     */
    private val comparison = Regex("^(.+?)\\s*(==|!=|<=|>=|<|>)\\s*(.+)$")

    fun evaluate(frame: StackFrame, expression: String, vm: VirtualMachine): Value? {
        val text = expression.trim()
        val compared = comparison.find(text) ?: return operand(frame, text, vm)
        val (left, op, right) = compared.destructured
        val a = plain(operand(frame, left.trim(), vm))
        val b = plain(operand(frame, right.trim(), vm))
        // Two numbers compare numerically, e.g. count 12 against literal 3 gives 12.0 > 3.0. Any
        // other pair compares by text, and == uses plain equality of the reduced values.
        val order = if (a is Double && b is Double) a.compareTo(b) else a.toString().compareTo(b.toString())
        return vm.mirrorOf(
            when (op) {
                "==" -> a == b
                "!=" -> a != b
                "<" -> order < 0
                ">" -> order > 0
                "<=" -> order <= 0
                else -> order >= 0
            },
        )
    }

    // Numbers compare as numbers, everything else by its text.
    private fun plain(value: Value?): Any? = when (value) {
        // An int 5 becomes 5.0. A char or a boolean stays text ("a", "true"). Objects are kept as
        // mirrors.
        null -> null
        is StringReference -> value.value()
        is PrimitiveValue -> value.toString().toDoubleOrNull() ?: value.toString()
        else -> value
    }

    private fun operand(frame: StackFrame, text: String, vm: VirtualMachine): Value? {
        literal(vm, text)?.let { return it.value }
        // Tokens are identifiers and bracketed integer indexes.
        val parts = Regex("[A-Za-z_$][\\w$]*|\\[\\d+]").findAll(text).map { it.value }.toList()
        // The tokens must rebuild the text once dots and spaces are removed. "items[0].price"
        // gives items, [0], price, which is 14 characters either way; "a+b" gives a and b, 2
        // characters against 3, so it is refused.
        if (parts.isEmpty() || parts.joinToString("").length != text.replace(".", "").replace(" ", "").length) {
            throw DebuggerException(422, "Only names, fields, indexes, literals and comparisons can be evaluated here.")
        }
        val first = parts.first()
        // The first name resolves as this, then a visible local, then a field of the frame's
        // class: static from the class, or instance from this.
        var value: Value? = when {
            first == "this" -> frame.thisObject()
            frame.visibleVariableByName(first) != null -> frame.getValue(frame.visibleVariableByName(first))
            else -> frame.location().declaringType().fieldByName(first)?.let { field ->
                if (field.isStatic) frame.location().declaringType().getValue(field) else frame.thisObject()?.getValue(field)
            } ?: throw DebuggerException(422, "$first is not in scope here.")
        }
        for (part in parts.drop(1)) value = member(value, part)
        return value
    }

    private fun member(value: Value?, part: String): Value? = when {
        // Arrays answer "length" with an int; any other name on an array is read as a field or
        // fails.
        value is ArrayReference && part == "length" -> value.virtualMachine().mirrorOf(value.length())
        value is ArrayReference && part.startsWith("[") -> value.getValue(part.removeSurrounding("[", "]").toInt())
        value is ObjectReference -> value.referenceType().fieldByName(part)?.let { value.getValue(it) }
            ?: throw DebuggerException(422, "${value.referenceType().name()} has no field $part.")
        else -> throw DebuggerException(422, "Cannot read $part of null or a primitive.")
    }

    /**
     * Separates a null literal from "not a literal", which literal reports as null.
     */
    private class Literal(val value: Value?)

    /**
     * Literals are tried in order: null, booleans, quoted strings, whole numbers as long, then
     * decimals as double. So "3" becomes a long and "3.5" a double.
     */
    private fun literal(vm: VirtualMachine, text: String): Literal? = when {
        text == "null" -> Literal(null)
        text == "true" || text == "false" -> Literal(vm.mirrorOf(text.toBoolean()))
        text.length >= 2 && text.startsWith('"') && text.endsWith('"') -> Literal(vm.mirrorOf(text.substring(1, text.length - 1)))
        text.toLongOrNull() != null -> Literal(vm.mirrorOf(text.toLong()))
        text.toDoubleOrNull() != null -> Literal(vm.mirrorOf(text.toDouble()))
        else -> null
    }

    /** The value [text] gives a slot of type [type]. */
    fun mirror(vm: VirtualMachine, type: String, text: String): Value? = when (type) {
        "int" -> vm.mirrorOf(text.trim().toInt())
        "long" -> vm.mirrorOf(text.trim().toLong())
        "short" -> vm.mirrorOf(text.trim().toShort())
        "byte" -> vm.mirrorOf(text.trim().toByte())
        "char" -> vm.mirrorOf(text.single())
        "boolean" -> vm.mirrorOf(text.trim().toBooleanStrict())
        "float" -> vm.mirrorOf(text.trim().toFloat())
        "double" -> vm.mirrorOf(text.trim().toDouble())
        "java.lang.String" -> if (text == "null") null else vm.mirrorOf(text.removeSurrounding("\""))
        else -> if (text == "null") null else throw DebuggerException(422, "Only numbers, booleans, characters, strings and null can be set.")
    }
}
