package com.altatix.unittests.report

enum class CaseStatus { PASSED, FAILED, SKIPPED, ERROR }
