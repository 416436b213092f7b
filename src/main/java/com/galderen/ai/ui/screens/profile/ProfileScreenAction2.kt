package com.galderen.ai.ui.screens.profile

internal object ProfileScreenAction2 : () -> Unit {
	override fun invoke() {
		
	}
}
