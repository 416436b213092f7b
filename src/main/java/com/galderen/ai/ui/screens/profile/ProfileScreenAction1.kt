package com.galderen.ai.ui.screens.profile

internal object ProfileScreenAction1 : () -> Unit {
	override fun invoke() {
		
	}
}
