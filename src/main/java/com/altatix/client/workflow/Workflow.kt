/*
 * Values of a CI workflow picture: its triggers, jobs with their runner and needs, and steps whose
 * uses and run are both nullable.
 */
package com.altatix.client.workflow

data class WorkflowText(val text: String = "")

data class WorkflowStep(val name: String, val uses: String?, val run: String?)

data class WorkflowJob(val id: String, val name: String, val runsOn: String?, val needs: List<String>, val steps: List<WorkflowStep>)

data class WorkflowPicture(val name: String, val triggers: List<String>, val jobs: List<WorkflowJob>)
