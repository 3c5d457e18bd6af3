/*
 * Read-only record of one message: sender, recipient, time, text and picture reference.
 */
package com.talverex.talverex

class Liuyan (val from:String,val to:String,val time:String,val content:String,val picfile:String){

}
