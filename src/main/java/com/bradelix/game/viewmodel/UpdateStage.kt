/*
 * Lists the in-app updater's stages; UpdateState keeps one in its stage field, starting at IDLE.
 */
package com.bradelix.game.viewmodel

enum class UpdateStage { IDLE, CHECKING, UP_TO_DATE, AVAILABLE, DOWNLOADING, READY, FAILED }
