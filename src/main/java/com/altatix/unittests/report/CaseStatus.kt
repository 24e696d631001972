package com.altatix.unittests.report

/** How one test case ended. */
enum class CaseStatus { PASSED, FAILED, SKIPPED, ERROR }
