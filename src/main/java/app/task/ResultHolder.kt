package app.task

import worker.TaskCompletion

/** Holds the completion that tells whether a task's result is ready. */
class ResultHolder(@JvmField val checker: TaskCompletion)
