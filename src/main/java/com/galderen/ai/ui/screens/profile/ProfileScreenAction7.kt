package com.galderen.ai.ui.screens.profile

internal object ProfileScreenAction7 : () -> Unit {
	override fun invoke() {
		
	}
}
