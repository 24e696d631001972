package com.altatix.findbugs.signin

/** A sign-in asked of the person: tests start from it with `// session: by-hand:<name>`. */
data class SignInKept(val id: String = "", val name: String = "", val url: String = "", val state: String = "")
