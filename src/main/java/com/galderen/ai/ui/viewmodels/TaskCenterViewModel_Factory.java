/*
 * Builds TaskCenterViewModel objects for Dagger from a task repository, two preference stores and
 * a task API, each held behind a Provider. get() resolves all four providers and passes the
 * results to newInstance(). create() only stores the providers, so nothing is fetched until get()
 * runs. newInstance() takes objects the caller already has.
 */
package com.galderen.ai.ui.viewmodels;

import com.galderen.ai.data.local.datastore.UserPreferences;
import com.galderen.ai.data.local.datastore.UserProfilePreferences;
import com.galderen.ai.data.remote.api.TaskApi;
import com.galderen.ai.data.repository.TaskRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class TaskCenterViewModel_Factory implements Factory<TaskCenterViewModel> {
  private final Provider<TaskRepository> taskRepositoryProvider;

  private final Provider<UserProfilePreferences> userProfilePreferencesProvider;

  private final Provider<UserPreferences> userPreferencesProvider;

  private final Provider<TaskApi> taskApiProvider;

  public TaskCenterViewModel_Factory(Provider<TaskRepository> taskRepositoryProvider,
      Provider<UserProfilePreferences> userProfilePreferencesProvider,
      Provider<UserPreferences> userPreferencesProvider, Provider<TaskApi> taskApiProvider) {
    this.taskRepositoryProvider = taskRepositoryProvider;
    this.userProfilePreferencesProvider = userProfilePreferencesProvider;
    this.userPreferencesProvider = userPreferencesProvider;
    this.taskApiProvider = taskApiProvider;
  }

  @Override
  public TaskCenterViewModel get() {
    // Each call asks every provider again and constructs a new view model. Whether the
    // dependencies are shared between calls depends on each provider's own scope.
    return newInstance(taskRepositoryProvider.get(), userProfilePreferencesProvider.get(), userPreferencesProvider.get(), taskApiProvider.get());
  }

  public static TaskCenterViewModel_Factory create(
      Provider<TaskRepository> taskRepositoryProvider,
      Provider<UserProfilePreferences> userProfilePreferencesProvider,
      Provider<UserPreferences> userPreferencesProvider, Provider<TaskApi> taskApiProvider) {
    return new TaskCenterViewModel_Factory(taskRepositoryProvider, userProfilePreferencesProvider, userPreferencesProvider, taskApiProvider);
  }

  /**
   * Bypasses the providers entirely and feeds the arguments straight to the constructor in the
   * same order.
   */
  public static TaskCenterViewModel newInstance(TaskRepository taskRepository,
      UserProfilePreferences userProfilePreferences, UserPreferences userPreferences,
      TaskApi taskApi) {
    return new TaskCenterViewModel(taskRepository, userProfilePreferences, userPreferences, taskApi);
  }
}
