package com.galderen.ai.ui.components
