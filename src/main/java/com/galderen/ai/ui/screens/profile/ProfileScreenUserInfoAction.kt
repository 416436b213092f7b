package com.galderen.ai.ui.screens.profile

private object ProfileScreenUserInfoAction : () -> Unit {
	override fun invoke() {
		
	}
}
