/*
 * Task categories used as the taskType of each TaskDefinition.
 */
package com.galderen.ai.data.local.entity

enum class TaskType {
    DAILY, WEEKLY, ONETIME, ACHIEVEMENT
}
