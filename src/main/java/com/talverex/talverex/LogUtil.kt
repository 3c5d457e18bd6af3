/*
 * Declares an empty LogUtil class with no members or behaviour.
 */
package com.talverex.talverex

class LogUtil {
}
