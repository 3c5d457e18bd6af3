package com.talverex.talverex

class HttpUtil
