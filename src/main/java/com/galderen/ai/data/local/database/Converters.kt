/*
 * Room type converters that store the three goal enums as their constant names and string lists as
 * one comma-joined string, and read them back the reverse way.
 */
package com.galderen.ai.data.local.database

import androidx.room.TypeConverter
import com.galderen.ai.data.local.entity.GoalCategory
import com.galderen.ai.data.local.entity.GoalStatus
import com.galderen.ai.data.local.entity.GoalType

class Converters {
    
    // GoalType converters
    @TypeConverter
    fun fromGoalType(value: GoalType?): String? = value?.name
    
    /**
     * valueOf throws IllegalArgumentException when the stored name matches no GoalType constant,
     * for example after a constant is renamed; the other two enum readers behave the same way.
     */
    @TypeConverter
    fun toGoalType(value: String?): GoalType? = value?.let { GoalType.valueOf(it) }
    
    // GoalCategory converters
    @TypeConverter
    fun fromGoalCategory(value: GoalCategory?): String? = value?.name
    
    @TypeConverter
    fun toGoalCategory(value: String?): GoalCategory? = value?.let { GoalCategory.valueOf(it) }
    
    // GoalStatus converters
    @TypeConverter
    fun fromGoalStatus(value: GoalStatus?): String? = value?.name
    
    @TypeConverter
    fun toGoalStatus(value: String?): GoalStatus? = value?.let { GoalStatus.valueOf(it) }
    
    // String list converters
    @TypeConverter
    fun fromStringList(value: List<String>?): String? = value?.joinToString(",")
    
    /**
     * Null reads as an empty list and blank pieces are dropped, so "a,,b" reads back as [a, b]. An
     * item that itself holds a comma comes back split into two items.
     */
    @TypeConverter
    fun toStringList(value: String?): List<String> = value?.split(",")?.filter { it.isNotBlank() } ?: emptyList()
}
