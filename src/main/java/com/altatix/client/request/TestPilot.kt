/*
 * Request bodies of the test pilot, from project setup and API docs through test cases, plans, use
 * cases and chat. Unlike most requests here, many fields have no default, so every such field must
 * be given for the constructor to build.
 */
package com.altatix.client.request

data class TestProjectRequest(val name: String)

/**
 * Both addresses default to blank strings and runner to null.
 */
data class TestSetupRequest(val web: String = "", val apiDocs: String = "", val runner: String? = null)

data class TestApiDocsCheckRequest(val source: String)

data class TestApiExploreRequest(val target: String? = null, val name: String? = null)

/** A test case: its plan in words and its Playwright test blocks, run against [origin]. */
data class TestCaseRequest(val name: String, val origin: String, val plan: List<String> = emptyList(), val spec: String = "")

data class TestScenarioRequest(val scenario: String, val origin: String)

data class TestGenerateRequest(val scan: String? = null)

data class TestPlanEditRequest(val plan: List<String>, val ask: String)

data class TestUseCaseEditRequest(val useCases: List<String>)

data class TestUseCaseChatRequest(val message: String)

/**
 * Has the same single field as TestUseCaseEditRequest; only the type tells them apart.
 */
data class TestUseCaseConfirmRequest(val useCases: List<String>)

/**
 * The first message of a chat, with attached media, none by default.
 */
data class TestChatStartRequest(val message: String, val files: List<MediaAttachment> = emptyList())

/**
 * Has the same fields as TestChatStartRequest.
 */
data class TestChatMessageRequest(val message: String, val files: List<MediaAttachment> = emptyList())

data class TestChatConfirmRequest(val name: String)

data class TestChatWatchRequest(val watching: Boolean)
