/*
 * Holds one customer row from the poll; message fields default to false and 0.
 */
package com.talverex.talverex

class User(val username: String, val isonline: String,
           val hasmes:Boolean=false, val mesnums:Int=0) {
}
