/*
 * Declares a view model that adds nothing to ApplicationViewModel.
 */
package com.lanvavel.moonlight.models.viewmodels

class UserViewModel : ApplicationViewModel()
