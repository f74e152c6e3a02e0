/*
 * Writes each error message a flow emits into the UI state's joinError, and a null emission clears
 * it.
 */
package com.bradelix.game.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class GoToJoinLanErrorCollector(val model: GameViewModel) : FlowCollector<String?> {
    override suspend fun emit(value: String?) = model._uiState.update { it.copy(joinError = value) }
}
