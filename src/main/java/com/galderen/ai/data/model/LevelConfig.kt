package com.galderen.ai.data.model

/**
 * 会员等级配置（api/membership/levels 的值），客户端不读取其字段
 */
class LevelConfig
