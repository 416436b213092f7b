package com.galderen.ai.dnd

import com.google.gson.reflect.TypeToken
import com.galderen.ai.data.local.entity.CooldownEntry

/** 用于 GSON 反序列化 List<CooldownEntry> */
class CooldownListTypeToken : TypeToken<List<CooldownEntry>>()
