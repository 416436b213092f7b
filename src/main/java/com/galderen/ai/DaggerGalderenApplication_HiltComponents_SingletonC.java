/*
 * Wires every object the app's Hilt injection hands out, as a tree of component classes rooted at
 * SingletonCImpl. The activity-retained, activity, fragment, view, ViewModel and service
 * components each hold references to their ancestors. Every binding they supply is resolved
 * through the singleton's providers. Each provider is a SwitchingProvider whose integer id picks
 * one constructor or module factory call inside a switch. App-wide objects are wrapped in
 * DoubleCheck so each is built once, on first get(), while ViewModels are built afresh per
 * request. Callers must go through builder(), pass an ApplicationContextModule and call build()
 * before anything can be injected.
 */
package com.galderen.ai;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;

import com.galderen.ai.data.local.database.AppDatabase;
import com.galderen.ai.data.local.database.PlayerGoalDao;
import com.galderen.ai.data.local.database.TaskDao;
import com.galderen.ai.data.local.database.UserDatabaseManager;
import com.galderen.ai.data.local.datastore.FloatingWindowSettings;
import com.galderen.ai.data.local.datastore.UserDataStoreManager;
import com.galderen.ai.data.local.datastore.UserPreferences;
import com.galderen.ai.data.local.datastore.UserProfilePreferences;
import com.galderen.ai.data.remote.api.AIService;
import com.galderen.ai.data.remote.api.AuthApi;
import com.galderen.ai.data.remote.api.DocumentApi;
import com.galderen.ai.data.remote.api.DollApi;
import com.galderen.ai.data.remote.api.ElevenLabsApi;
import com.galderen.ai.data.remote.api.MembershipApi;
import com.galderen.ai.data.remote.api.NotificationApi;
import com.galderen.ai.data.remote.api.PetDialogManager;
import com.galderen.ai.data.remote.api.PhoneChangeApi;
import com.galderen.ai.data.remote.api.TaskApi;
import com.galderen.ai.data.remote.api.UserProfileApi;
import com.galderen.ai.data.remote.api.VersionApi;
import com.galderen.ai.data.remote.api.VoiceApi;
import com.galderen.ai.data.repository.AuthRepository;
import com.galderen.ai.data.repository.DndCharacterRepository;
import com.galderen.ai.data.repository.DndStoryRepository;
import com.galderen.ai.data.repository.DocumentRepository;
import com.galderen.ai.data.repository.DollRepository;
import com.galderen.ai.data.repository.DollRepositoryImpl;
import com.galderen.ai.data.repository.MembershipRepository;
import com.galderen.ai.data.repository.MessageRepository;
import com.galderen.ai.data.repository.MessageRepositoryImpl;
import com.galderen.ai.data.repository.ModelRepository;
import com.galderen.ai.data.repository.NotificationRepository;
import com.galderen.ai.data.repository.PlayerGoalRepository;
import com.galderen.ai.data.repository.TaskRepository;
import com.galderen.ai.data.repository.TaskRepositoryImpl;
import com.galderen.ai.data.repository.TtsRepository;
import com.galderen.ai.data.repository.VersionRepository;
import com.galderen.ai.data.repository.VrmFileRepository;
import com.galderen.ai.di.AppModule_ProvideCheckProcessorFactory;
import com.galderen.ai.di.AppModule_ProvideCheckQueueManagerFactory;
import com.galderen.ai.di.AppModule_ProvideContextFactory;
import com.galderen.ai.di.AppModule_ProvideDatabaseFactory;
import com.galderen.ai.di.AppModule_ProvideDiceServiceFactory;
import com.galderen.ai.di.AppModule_ProvideDollRepositoryFactory;
import com.galderen.ai.di.AppModule_ProvideFeedbackParserFactory;
import com.galderen.ai.di.AppModule_ProvideFloatingWindowSettingsFactory;
import com.galderen.ai.di.AppModule_ProvideMessageRepositoryFactory;
import com.galderen.ai.di.AppModule_ProvideOnnxEmbeddingServiceFactory;
import com.galderen.ai.di.AppModule_ProvidePlayerGoalDaoFactory;
import com.galderen.ai.di.AppModule_ProvideRuleEmbeddingServiceFactory;
import com.galderen.ai.di.AppModule_ProvideRuleIndexServiceFactory;
import com.galderen.ai.di.AppModule_ProvideSharedPreferencesFactory;
import com.galderen.ai.di.AppModule_ProvideTaskDaoFactory;
import com.galderen.ai.di.AppModule_ProvideTaskRepositoryFactory;
import com.galderen.ai.di.AppModule_ProvideUserPreferencesFactory;
import com.galderen.ai.di.AppModule_ProvideUserProfilePreferencesFactory;
import com.galderen.ai.di.AppModule_ProvideVectorDatabaseManagerFactory;
import com.galderen.ai.di.AppModule_ProvideVectorDatabaseServiceFactory;
import com.galderen.ai.di.NetworkModule_ProvideAIServiceFactory;
import com.galderen.ai.di.NetworkModule_ProvideAuthApiFactory;
import com.galderen.ai.di.NetworkModule_ProvideAuthRetrofitFactory;
import com.galderen.ai.di.NetworkModule_ProvideDocumentApiFactory;
import com.galderen.ai.di.NetworkModule_ProvideDollApiFactory;
import com.galderen.ai.di.NetworkModule_ProvideElevenLabsApiFactory;
import com.galderen.ai.di.NetworkModule_ProvideElevenLabsRetrofitFactory;
import com.galderen.ai.di.NetworkModule_ProvideMembershipApiFactory;
import com.galderen.ai.di.NetworkModule_ProvideNotificationApiFactory;
import com.galderen.ai.di.NetworkModule_ProvideOkHttpClientFactory;
import com.galderen.ai.di.NetworkModule_ProvidePhoneChangeApiFactory;
import com.galderen.ai.di.NetworkModule_ProvideTaskApiFactory;
import com.galderen.ai.di.NetworkModule_ProvideUserProfileApiFactory;
import com.galderen.ai.di.NetworkModule_ProvideVersionApiFactory;
import com.galderen.ai.di.NetworkModule_ProvideVoiceApiFactory;
import com.galderen.ai.dnd.DndChatHandler;
import com.galderen.ai.dnd.ai.DndAiService;
import com.galderen.ai.dnd.ai.FeedbackParser;
import com.galderen.ai.dnd.ai.HybridStoryBibleRetriever;
import com.galderen.ai.dnd.ai.OnnxEmbeddingService;
import com.galderen.ai.dnd.ai.RuleEmbeddingService;
import com.galderen.ai.dnd.ai.RuleRetrievalService;
import com.galderen.ai.dnd.ai.VectorDatabaseService;
import com.galderen.ai.dnd.goal.GoalSystem;
import com.galderen.ai.dnd.narrative.NpcAvatarService;
import com.galderen.ai.dnd.save.SaveLoadService;
import com.galderen.ai.dnd.service.CheckProcessor;
import com.galderen.ai.dnd.service.CheckQueueManager;
import com.galderen.ai.dnd.service.DiceService;
import com.galderen.ai.dnd.service.RuleIndexService;
import com.galderen.ai.dnd.service.StoryBibleManager;
import com.galderen.ai.dnd.service.StoryBibleManager_Factory;
import com.galderen.ai.dnd.service.StoryBibleManager_MembersInjector;
import com.galderen.ai.dnd.service.TimeService;
import com.galderen.ai.dnd.service.VectorDatabaseManager;
import com.galderen.ai.doll.positioning.DollPositioningService;
import com.galderen.ai.service.AppDownloadService;
import com.galderen.ai.service.AppUpdateService;
import com.galderen.ai.service.EmotionService;
import com.galderen.ai.service.IntimacyService;
import com.galderen.ai.service.SilentUpdateService;
import com.galderen.ai.service.TokenValidationService;
import com.galderen.ai.service.TokenValidationService_MembersInjector;
import com.galderen.ai.ui.screens.notification.NotificationViewModel;
import com.galderen.ai.ui.screens.notification.NotificationViewModel_HiltModules_KeyModule_ProvideFactory;
import com.galderen.ai.ui.viewmodels.ChangePasswordViewModel;
import com.galderen.ai.ui.viewmodels.ChangePasswordViewModel_HiltModules_KeyModule_ProvideFactory;
import com.galderen.ai.ui.viewmodels.ChangePhoneViewModel;
import com.galderen.ai.ui.viewmodels.ChangePhoneViewModel_HiltModules_KeyModule_ProvideFactory;
import com.galderen.ai.ui.viewmodels.ChatHistoryViewModel;
import com.galderen.ai.ui.viewmodels.ChatHistoryViewModel_HiltModules_KeyModule_ProvideFactory;
import com.galderen.ai.ui.viewmodels.ChatViewModel;
import com.galderen.ai.ui.viewmodels.ChatViewModel_HiltModules_KeyModule_ProvideFactory;
import com.galderen.ai.ui.viewmodels.CheckUpdateViewModel;
import com.galderen.ai.ui.viewmodels.CheckUpdateViewModel_HiltModules_KeyModule_ProvideFactory;
import com.galderen.ai.ui.viewmodels.CreateDollViewModel;
import com.galderen.ai.ui.viewmodels.CreateDollViewModel_HiltModules_KeyModule_ProvideFactory;
import com.galderen.ai.ui.viewmodels.DollDetailViewModel;
import com.galderen.ai.ui.viewmodels.DollDetailViewModel_HiltModules_KeyModule_ProvideFactory;
import com.galderen.ai.ui.viewmodels.DollhouseViewModel;
import com.galderen.ai.ui.viewmodels.DollhouseViewModel_HiltModules_KeyModule_ProvideFactory;
import com.galderen.ai.ui.viewmodels.EditProfileViewModel;
import com.galderen.ai.ui.viewmodels.EditProfileViewModel_HiltModules_KeyModule_ProvideFactory;
import com.galderen.ai.ui.viewmodels.ForgotPasswordViewModel;
import com.galderen.ai.ui.viewmodels.ForgotPasswordViewModel_HiltModules_KeyModule_ProvideFactory;
import com.galderen.ai.ui.viewmodels.LoginViewModel;
import com.galderen.ai.ui.viewmodels.LoginViewModel_HiltModules_KeyModule_ProvideFactory;
import com.galderen.ai.ui.viewmodels.MembershipViewModel;
import com.galderen.ai.ui.viewmodels.MembershipViewModel_HiltModules_KeyModule_ProvideFactory;
import com.galderen.ai.ui.viewmodels.MessageViewModel;
import com.galderen.ai.ui.viewmodels.MessageViewModel_HiltModules_KeyModule_ProvideFactory;
import com.galderen.ai.ui.viewmodels.ProfileViewModel;
import com.galderen.ai.ui.viewmodels.ProfileViewModel_HiltModules_KeyModule_ProvideFactory;
import com.galderen.ai.ui.viewmodels.RegisterViewModel;
import com.galderen.ai.ui.viewmodels.RegisterViewModel_HiltModules_KeyModule_ProvideFactory;
import com.galderen.ai.ui.viewmodels.ResetPasswordViewModel;
import com.galderen.ai.ui.viewmodels.ResetPasswordViewModel_HiltModules_KeyModule_ProvideFactory;
import com.galderen.ai.ui.viewmodels.SettingsViewModel;
import com.galderen.ai.ui.viewmodels.SettingsViewModel_HiltModules_KeyModule_ProvideFactory;
import com.galderen.ai.ui.viewmodels.TaskCenterViewModel;
import com.galderen.ai.ui.viewmodels.TaskCenterViewModel_HiltModules_KeyModule_ProvideFactory;
import com.galderen.ai.ui.viewmodels.VersionViewModel;
import com.galderen.ai.ui.viewmodels.VersionViewModel_HiltModules_KeyModule_ProvideFactory;

import dagger.hilt.android.ActivityRetainedLifecycle;
import dagger.hilt.android.ViewModelLifecycle;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories_InternalFactoryFactory_Factory;
import dagger.hilt.android.internal.managers.ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory;
import dagger.hilt.android.internal.managers.SavedStateHandleHolder;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideApplicationFactory;
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory;
import dagger.internal.DelegateFactory;
import dagger.internal.DoubleCheck;
import dagger.internal.MapBuilder;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.SetBuilder;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

/**
 * The outer class only hosts the nested builders and components. Its private constructor means it
 * is never instantiated, so the static builder() is the sole way in.
 */
public final class DaggerGalderenApplication_HiltComponents_SingletonC {
  private DaggerGalderenApplication_HiltComponents_SingletonC() {
  }

  /**
   * Returns a fresh Builder on each call, so two calls can produce two independent singleton
   * graphs, each with its own cache of instances.
   */
  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    /**
     * The only required input. It stays null until applicationContextModule(...) is called, and
     * build() refuses to proceed while it is null.
     */
    private ApplicationContextModule applicationContextModule;

    private Builder() {
    }

    /**
     * Preconditions.checkNotNull throws NullPointerException for a null module, so a null never
     * reaches the field. Calling this twice keeps the last module passed.
     */
    public Builder applicationContextModule(ApplicationContextModule applicationContextModule) {
      this.applicationContextModule = Preconditions.checkNotNull(applicationContextModule);
      return this;
    }

    /**
     * checkBuilderRequirement throws IllegalStateException naming ApplicationContextModule when
     * the setter was never called. On success, every singleton provider is set up, but no app
     * object exists until some provider's get() runs.
     */
    public GalderenApplication_HiltComponents.SingletonC build() {
      Preconditions.checkBuilderRequirement(applicationContextModule, ApplicationContextModule.class);
      return new SingletonCImpl(applicationContextModule);
    }
  }

  /**
   * Builds the component for a view that sits inside a fragment. Only FragmentCImpl hands it out,
   * passing all four ancestor components so the new component reaches the same singleton
   * providers.
   */
  private static final class ViewWithFragmentCBuilder implements GalderenApplication_HiltComponents.ViewWithFragmentC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private final FragmentCImpl fragmentCImpl;

    /**
     * The one value callers must supply. build() fails with IllegalStateException if view(...) was
     * not called first.
     */
    private View view;

    private ViewWithFragmentCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl,
        FragmentCImpl fragmentCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
      this.fragmentCImpl = fragmentCImpl;
    }

    @Override
    public ViewWithFragmentCBuilder view(View view) {
      // A null view is rejected here with NullPointerException rather than at build time.
      this.view = Preconditions.checkNotNull(view);
      return this;
    }

    @Override
    public GalderenApplication_HiltComponents.ViewWithFragmentC build() {
      // Guards against build() being called before view(...). Without this check the component
      // would be created with no view behind it.
      Preconditions.checkBuilderRequirement(view, View.class);
      return new ViewWithFragmentCImpl(singletonCImpl, activityRetainedCImpl, activityCImpl, fragmentCImpl, view);
    }
  }

  /**
   * Same pattern as ViewWithFragmentCBuilder, but for views attached directly to an activity, so
   * it carries no fragment component. ActivityCImpl.viewComponentBuilder() is its only creator.
   */
  private static final class ViewCBuilder implements GalderenApplication_HiltComponents.ViewC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private View view;

    private ViewCBuilder(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl,
        ActivityCImpl activityCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
    }

    @Override
    public ViewCBuilder view(View view) {
      this.view = Preconditions.checkNotNull(view);
      return this;
    }

    @Override
    public GalderenApplication_HiltComponents.ViewC build() {
      Preconditions.checkBuilderRequirement(view, View.class);
      return new ViewCImpl(singletonCImpl, activityRetainedCImpl, activityCImpl, view);
    }
  }

  /**
   * Created by ActivityRetainedCImpl for each Activity instance. The retained component is shared,
   * so several ActivityCImpl objects built over time reuse the same ActivityRetainedCImpl and
   * singleton.
   */
  private static final class ActivityCBuilder implements GalderenApplication_HiltComponents.ActivityC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private Activity activity;

    private ActivityCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
    }

    @Override
    public ActivityCBuilder activity(Activity activity) {
      this.activity = Preconditions.checkNotNull(activity);
      return this;
    }

    @Override
    public GalderenApplication_HiltComponents.ActivityC build() {
      // Fails with IllegalStateException when activity(...) was skipped. The activity is then
      // passed to the constructor, but no binding in ActivityCImpl reads it.
      Preconditions.checkBuilderRequirement(activity, Activity.class);
      return new ActivityCImpl(singletonCImpl, activityRetainedCImpl, activity);
    }
  }

  /**
   * Created only by ActivityCImpl.fragmentComponentBuilder(). The resulting fragment component is
   * the parent of any ViewWithFragmentC built later for views inside that fragment.
   */
  private static final class FragmentCBuilder implements GalderenApplication_HiltComponents.FragmentC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private Fragment fragment;

    private FragmentCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
    }

    @Override
    public FragmentCBuilder fragment(Fragment fragment) {
      this.fragment = Preconditions.checkNotNull(fragment);
      return this;
    }

    @Override
    public GalderenApplication_HiltComponents.FragmentC build() {
      Preconditions.checkBuilderRequirement(fragment, Fragment.class);
      return new FragmentCImpl(singletonCImpl, activityRetainedCImpl, activityCImpl, fragment);
    }
  }

  /**
   * Collects the two inputs Hilt supplies for each ViewModel creation. Both are mandatory, and
   * build() checks them in order, so a missing SavedStateHandle is reported before a missing
   * lifecycle.
   */
  private static final class ViewModelCBuilder implements GalderenApplication_HiltComponents.ViewModelC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private SavedStateHandle savedStateHandle;

    private ViewModelLifecycle viewModelLifecycle;

    private ViewModelCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
    }

    @Override
    public ViewModelCBuilder savedStateHandle(SavedStateHandle handle) {
      // Null handles are refused at once with NullPointerException, so the stored handle is
      // non-null whenever build() succeeds.
      this.savedStateHandle = Preconditions.checkNotNull(handle);
      return this;
    }

    @Override
    public ViewModelCBuilder viewModelLifecycle(ViewModelLifecycle viewModelLifecycle) {
      this.viewModelLifecycle = Preconditions.checkNotNull(viewModelLifecycle);
      return this;
    }

    @Override
    public GalderenApplication_HiltComponents.ViewModelC build() {
      // Each check throws IllegalStateException naming the type whose setter was not called.
      Preconditions.checkBuilderRequirement(savedStateHandle, SavedStateHandle.class);
      Preconditions.checkBuilderRequirement(viewModelLifecycle, ViewModelLifecycle.class);
      // Each build creates a new ViewModelCImpl, so the SavedStateHandle stored there belongs to
      // exactly one ViewModel request.
      return new ViewModelCImpl(singletonCImpl, activityRetainedCImpl, savedStateHandle, viewModelLifecycle);
    }
  }

  /**
   * Reached through SingletonCImpl.serviceComponentBuilder(). Services hang directly under the
   * singleton, with no activity or retained component in their chain.
   */
  private static final class ServiceCBuilder implements GalderenApplication_HiltComponents.ServiceC.Builder {
    private final SingletonCImpl singletonCImpl;

    private Service service;

    private ServiceCBuilder(SingletonCImpl singletonCImpl) {
      this.singletonCImpl = singletonCImpl;
    }

    @Override
    public ServiceCBuilder service(Service service) {
      this.service = Preconditions.checkNotNull(service);
      return this;
    }

    @Override
    public GalderenApplication_HiltComponents.ServiceC build() {
      Preconditions.checkBuilderRequirement(service, Service.class);
      return new ServiceCImpl(singletonCImpl, service);
    }
  }

  /**
   * Built by SingletonCImpl.retainedComponentBuilder(). The SavedStateHandleHolder must be
   * supplied before build(), or build() throws IllegalStateException.
   */
  private static final class ActivityRetainedCBuilder implements GalderenApplication_HiltComponents.ActivityRetainedC.Builder {
    private final SingletonCImpl singletonCImpl;

    private SavedStateHandleHolder savedStateHandleHolder;

    private ActivityRetainedCBuilder(SingletonCImpl singletonCImpl) {
      this.singletonCImpl = singletonCImpl;
    }

    @Override
    public ActivityRetainedCBuilder savedStateHandleHolder(
        SavedStateHandleHolder savedStateHandleHolder) {
      this.savedStateHandleHolder = Preconditions.checkNotNull(savedStateHandleHolder);
      return this;
    }

    @Override
    public GalderenApplication_HiltComponents.ActivityRetainedC build() {
      Preconditions.checkBuilderRequirement(savedStateHandleHolder, SavedStateHandleHolder.class);
      return new ActivityRetainedCImpl(singletonCImpl, savedStateHandleHolder);
    }
  }

  /**
   * Leaf of the fragment branch. It exposes no bindings of its own and stores only its four
   * ancestors, not the view passed in.
   */
  private static final class ViewWithFragmentCImpl extends GalderenApplication_HiltComponents.ViewWithFragmentC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private final FragmentCImpl fragmentCImpl;

    private final ViewWithFragmentCImpl viewWithFragmentCImpl = this;

    private ViewWithFragmentCImpl(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl,
        FragmentCImpl fragmentCImpl, View viewParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
      this.fragmentCImpl = fragmentCImpl;


    }
  }

  /**
   * Component for one fragment. It supplies no bindings itself and forwards ViewModel factory
   * requests to its activity component.
   */
  private static final class FragmentCImpl extends GalderenApplication_HiltComponents.FragmentC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    /**
     * Self reference passed to ViewWithFragmentCBuilder, so child view components see this
     * fragment component as their parent.
     */
    private final FragmentCImpl fragmentCImpl = this;

    private FragmentCImpl(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl,
        Fragment fragmentParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;


    }

    @Override
    public ViewWithFragmentComponentBuilder viewWithFragmentComponentBuilder() {
      // Passes the fragment component itself as the fourth ancestor. A view inside the fragment
      // can then reach the fragment, activity, retained and singleton components.
      return new ViewWithFragmentCBuilder(singletonCImpl, activityRetainedCImpl, activityCImpl, fragmentCImpl);
    }

    @Override
    public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
      // Delegating to the activity means a fragment's Hilt ViewModels use the same key set as its
      // activity's. They are built with a ViewModelCBuilder over the same retained and singleton
      // components.
      return activityCImpl.getHiltInternalFactoryFactory();
    }
  }

  /**
   * Component for a view attached straight to an activity. Like ViewWithFragmentCImpl, it keeps
   * only its ancestors and supplies no bindings.
   */
  private static final class ViewCImpl extends GalderenApplication_HiltComponents.ViewC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private final ViewCImpl viewCImpl = this;

    private ViewCImpl(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl,
        ActivityCImpl activityCImpl, View viewParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;


    }
  }

  /**
   * Component for one Activity. It performs MainActivity's field injection and hands out the
   * ViewModel factory and the fragment and view builders, all wired to the same retained and
   * singleton components.
   */
  private static final class ActivityCImpl extends GalderenApplication_HiltComponents.ActivityC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl = this;

    private ActivityCImpl(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, Activity activityParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;


    }

    @Override
    public void injectMainActivity(MainActivity mainActivity) {
      // Delegates to injectMainActivity2, which sets every injected field before returning.
      injectMainActivity2(mainActivity);
    }

    @Override
    public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
      // Each call builds a new factory holder from the current key set and a fresh
      // ViewModelCBuilder. That builder captures the singleton and retained components, so
      // ViewModels made through it draw their dependencies from those shared scopes.
      return DefaultViewModelFactories_InternalFactoryFactory_Factory.newInstance(getViewModelKeys(), new ViewModelCBuilder(singletonCImpl, activityRetainedCImpl));
    }

    @Override
    public Set<String> getViewModelKeys() {
      // Lists the full class names of the twenty Hilt ViewModels, with twenty as the set size
      // hint. Each entry must match a key in ViewModelCImpl.getHiltViewModelMap(). Adding a
      // ViewModel therefore means adding its key here, its map entry there, and a case in that
      // class's SwitchingProvider switch.
      return SetBuilder.<String>newSetBuilder(20).add(ChangePasswordViewModel_HiltModules_KeyModule_ProvideFactory.provide()).add(ChangePhoneViewModel_HiltModules_KeyModule_ProvideFactory.provide()).add(ChatHistoryViewModel_HiltModules_KeyModule_ProvideFactory.provide()).add(ChatViewModel_HiltModules_KeyModule_ProvideFactory.provide()).add(CheckUpdateViewModel_HiltModules_KeyModule_ProvideFactory.provide()).add(CreateDollViewModel_HiltModules_KeyModule_ProvideFactory.provide()).add(DollDetailViewModel_HiltModules_KeyModule_ProvideFactory.provide()).add(DollhouseViewModel_HiltModules_KeyModule_ProvideFactory.provide()).add(EditProfileViewModel_HiltModules_KeyModule_ProvideFactory.provide()).add(ForgotPasswordViewModel_HiltModules_KeyModule_ProvideFactory.provide()).add(LoginViewModel_HiltModules_KeyModule_ProvideFactory.provide()).add(MembershipViewModel_HiltModules_KeyModule_ProvideFactory.provide()).add(MessageViewModel_HiltModules_KeyModule_ProvideFactory.provide()).add(NotificationViewModel_HiltModules_KeyModule_ProvideFactory.provide()).add(ProfileViewModel_HiltModules_KeyModule_ProvideFactory.provide()).add(RegisterViewModel_HiltModules_KeyModule_ProvideFactory.provide()).add(ResetPasswordViewModel_HiltModules_KeyModule_ProvideFactory.provide()).add(SettingsViewModel_HiltModules_KeyModule_ProvideFactory.provide()).add(TaskCenterViewModel_HiltModules_KeyModule_ProvideFactory.provide()).add(VersionViewModel_HiltModules_KeyModule_ProvideFactory.provide()).build();
    }

    @Override
    public ViewModelComponentBuilder getViewModelComponentBuilder() {
      // A fresh builder per call, independent of the one captured by
      // getHiltInternalFactoryFactory().
      return new ViewModelCBuilder(singletonCImpl, activityRetainedCImpl);
    }

    @Override
    public FragmentComponentBuilder fragmentComponentBuilder() {
      // The activity component passes itself as parent, so every fragment in this activity shares
      // one ActivityCImpl.
      return new FragmentCBuilder(singletonCImpl, activityRetainedCImpl, activityCImpl);
    }

    @Override
    public ViewComponentBuilder viewComponentBuilder() {
      // Views attached to the activity get a builder wired to the same three ancestors as
      // fragments, minus the fragment.
      return new ViewCBuilder(singletonCImpl, activityRetainedCImpl, activityCImpl);
    }

    /**
     * Fills MainActivity's eight injected members in the order shown. Each get() returns the
     * singleton instance, building it and its dependency chain on first use. For example, the
     * userDatabaseManagerProvider call constructs UserDatabaseManager from the application context
     * only if nothing has requested it before.
     */
    private MainActivity injectMainActivity2(MainActivity instance) {
      MainActivity_MembersInjector.injectUserPreferences(instance, singletonCImpl.provideUserPreferencesProvider.get());
      MainActivity_MembersInjector.injectAuthRepository(instance, singletonCImpl.authRepositoryProvider.get());
      // MembershipApi and UserProfileApi are both built on the shared auth Retrofit (ids 32 and
      // 33). If they are the first APIs requested, this line also creates that Retrofit and the
      // OkHttpClient under it.
      MainActivity_MembersInjector.injectMembershipApi(instance, singletonCImpl.provideMembershipApiProvider.get());
      MainActivity_MembersInjector.injectUserProfileApi(instance, singletonCImpl.provideUserProfileApiProvider.get());
      MainActivity_MembersInjector.injectUserDatabaseManager(instance, singletonCImpl.userDatabaseManagerProvider.get());
      MainActivity_MembersInjector.injectUserProfilePreferences(instance, singletonCImpl.provideUserProfilePreferencesProvider.get());
      MainActivity_MembersInjector.injectDollRepository(instance, singletonCImpl.provideDollRepositoryProvider.get());
      // The first get() on VectorDatabaseService also builds RuleEmbeddingService and, through it,
      // OnnxEmbeddingService, because the singleton switch chains ids 34, then 35, then 28.
      MainActivity_MembersInjector.injectVectorDatabaseService(instance, singletonCImpl.provideVectorDatabaseServiceProvider.get());
      return instance;
    }
  }

  /**
   * One instance per ViewModel request. It holds that request's SavedStateHandle and twenty
   * unscoped providers, one per Hilt ViewModel.
   */
  private static final class ViewModelCImpl extends GalderenApplication_HiltComponents.ViewModelC {
    /**
     * Read by the SwitchingProvider cases for ChatViewModel and DollDetailViewModel, the only two
     * ViewModels here that take a SavedStateHandle.
     */
    private final SavedStateHandle savedStateHandle;

    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ViewModelCImpl viewModelCImpl = this;

    /**
     * Not wrapped in DoubleCheck, so each get() constructs a new ChangePasswordViewModel. The same
     * holds for the other nineteen ViewModel providers below.
     */
    private Provider<ChangePasswordViewModel> changePasswordViewModelProvider;

    private Provider<ChangePhoneViewModel> changePhoneViewModelProvider;

    private Provider<ChatHistoryViewModel> chatHistoryViewModelProvider;

    private Provider<ChatViewModel> chatViewModelProvider;

    private Provider<CheckUpdateViewModel> checkUpdateViewModelProvider;

    private Provider<CreateDollViewModel> createDollViewModelProvider;

    private Provider<DollDetailViewModel> dollDetailViewModelProvider;

    private Provider<DollhouseViewModel> dollhouseViewModelProvider;

    private Provider<EditProfileViewModel> editProfileViewModelProvider;

    private Provider<ForgotPasswordViewModel> forgotPasswordViewModelProvider;

    private Provider<LoginViewModel> loginViewModelProvider;

    private Provider<MembershipViewModel> membershipViewModelProvider;

    private Provider<MessageViewModel> messageViewModelProvider;

    private Provider<NotificationViewModel> notificationViewModelProvider;

    private Provider<ProfileViewModel> profileViewModelProvider;

    private Provider<RegisterViewModel> registerViewModelProvider;

    private Provider<ResetPasswordViewModel> resetPasswordViewModelProvider;

    private Provider<SettingsViewModel> settingsViewModelProvider;

    private Provider<TaskCenterViewModel> taskCenterViewModelProvider;

    private Provider<VersionViewModel> versionViewModelProvider;

    private ViewModelCImpl(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, SavedStateHandle savedStateHandleParam,
        ViewModelLifecycle viewModelLifecycleParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.savedStateHandle = savedStateHandleParam;
      // initialize runs after the three fields are set. The providers it creates then see a
      // complete component when they read singletonCImpl, activityRetainedCImpl and
      // savedStateHandle later.
      initialize(savedStateHandleParam, viewModelLifecycleParam);

    }

    @SuppressWarnings("unchecked")
    private void initialize(final SavedStateHandle savedStateHandleParam,
        final ViewModelLifecycle viewModelLifecycleParam) {
      // The ids 0 to 19 must agree with the case labels in SwitchingProvider.get(). An id without
      // a case is not detected here; it throws AssertionError only when that provider is first
      // asked for a ViewModel.
      this.changePasswordViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 0);
      this.changePhoneViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 1);
      this.chatHistoryViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 2);
      this.chatViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 3);
      this.checkUpdateViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 4);
      this.createDollViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 5);
      this.dollDetailViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 6);
      this.dollhouseViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 7);
      this.editProfileViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 8);
      this.forgotPasswordViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 9);
      this.loginViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 10);
      this.membershipViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 11);
      this.messageViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 12);
      this.notificationViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 13);
      this.profileViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 14);
      this.registerViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 15);
      this.resetPasswordViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 16);
      this.settingsViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 17);
      this.taskCenterViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 18);
      this.versionViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 19);
    }

    @Override
    public Map<String, javax.inject.Provider<ViewModel>> getHiltViewModelMap() {
      // Maps each class name to its provider through raw casts, so the typed providers fit
      // Provider<ViewModel>. For example, a request for
      // com.galderen.ai.ui.viewmodels.LoginViewModel yields loginViewModelProvider, whose id 10
      // constructs LoginViewModel from the Application and eight singletons. NotificationViewModel
      // is keyed under its own package, ui.screens.notification, not ui.viewmodels.
      return MapBuilder.<String, javax.inject.Provider<ViewModel>>newMapBuilder(20).put("com.galderen.ai.ui.viewmodels.ChangePasswordViewModel", ((Provider) changePasswordViewModelProvider)).put("com.galderen.ai.ui.viewmodels.ChangePhoneViewModel", ((Provider) changePhoneViewModelProvider)).put("com.galderen.ai.ui.viewmodels.ChatHistoryViewModel", ((Provider) chatHistoryViewModelProvider)).put("com.galderen.ai.ui.viewmodels.ChatViewModel", ((Provider) chatViewModelProvider)).put("com.galderen.ai.ui.viewmodels.CheckUpdateViewModel", ((Provider) checkUpdateViewModelProvider)).put("com.galderen.ai.ui.viewmodels.CreateDollViewModel", ((Provider) createDollViewModelProvider)).put("com.galderen.ai.ui.viewmodels.DollDetailViewModel", ((Provider) dollDetailViewModelProvider)).put("com.galderen.ai.ui.viewmodels.DollhouseViewModel", ((Provider) dollhouseViewModelProvider)).put("com.galderen.ai.ui.viewmodels.EditProfileViewModel", ((Provider) editProfileViewModelProvider)).put("com.galderen.ai.ui.viewmodels.ForgotPasswordViewModel", ((Provider) forgotPasswordViewModelProvider)).put("com.galderen.ai.ui.viewmodels.LoginViewModel", ((Provider) loginViewModelProvider)).put("com.galderen.ai.ui.viewmodels.MembershipViewModel", ((Provider) membershipViewModelProvider)).put("com.galderen.ai.ui.viewmodels.MessageViewModel", ((Provider) messageViewModelProvider)).put("com.galderen.ai.ui.screens.notification.NotificationViewModel", ((Provider) notificationViewModelProvider)).put("com.galderen.ai.ui.viewmodels.ProfileViewModel", ((Provider) profileViewModelProvider)).put("com.galderen.ai.ui.viewmodels.RegisterViewModel", ((Provider) registerViewModelProvider)).put("com.galderen.ai.ui.viewmodels.ResetPasswordViewModel", ((Provider) resetPasswordViewModelProvider)).put("com.galderen.ai.ui.viewmodels.SettingsViewModel", ((Provider) settingsViewModelProvider)).put("com.galderen.ai.ui.viewmodels.TaskCenterViewModel", ((Provider) taskCenterViewModelProvider)).put("com.galderen.ai.ui.viewmodels.VersionViewModel", ((Provider) versionViewModelProvider)).build();
    }

    @Override
    public Map<String, Object> getHiltViewModelAssistedMap() {
      // No ViewModel here uses assisted injection, so the assisted map is always empty.
      return Collections.<String, Object>emptyMap();
    }

    /**
     * Dispatches on id to build one ViewModel. It reads the singleton providers when get() runs,
     * not when it is constructed, so the order in which those fields were assigned does not
     * matter.
     */
    private static final class SwitchingProvider<T> implements Provider<T> {
      private final SingletonCImpl singletonCImpl;

      private final ActivityRetainedCImpl activityRetainedCImpl;

      private final ViewModelCImpl viewModelCImpl;

      private final int id;

      SwitchingProvider(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl,
          ViewModelCImpl viewModelCImpl, int id) {
        this.singletonCImpl = singletonCImpl;
        this.activityRetainedCImpl = activityRetainedCImpl;
        this.viewModelCImpl = viewModelCImpl;
        this.id = id;
      }

      @SuppressWarnings("unchecked")
      @Override
      public T get() {
        switch (id) {
          case 0: // com.galderen.ai.ui.viewmodels.ChangePasswordViewModel 
          // Each case casts the new object to T unchecked. The provider's declared type parameter
          // must match its id, or a ClassCastException appears later where the value is used.
          return (T) new ChangePasswordViewModel(singletonCImpl.provideAuthApiProvider.get(), singletonCImpl.provideUserPreferencesProvider.get());

          case 1: // com.galderen.ai.ui.viewmodels.ChangePhoneViewModel 
          return (T) new ChangePhoneViewModel(singletonCImpl.providePhoneChangeApiProvider.get(), singletonCImpl.provideUserPreferencesProvider.get());

          case 2: // com.galderen.ai.ui.viewmodels.ChatHistoryViewModel 
          // ApplicationContextModule_ProvideContextFactory.provideContext is called directly
          // rather than through provideContextProvider. The Context argument therefore comes
          // straight from the module on every creation.
          return (T) new ChatHistoryViewModel(singletonCImpl.provideMessageRepositoryProvider.get(), singletonCImpl.provideDollRepositoryProvider.get(), singletonCImpl.provideUserProfilePreferencesProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 3: // com.galderen.ai.ui.viewmodels.ChatViewModel 
          // ChatViewModel takes twenty arguments. Resolving dndChatHandlerProvider pulls in the
          // whole D&D chain, so the first ChatViewModel creation can build much of the singleton
          // graph. The savedStateHandle comes from the owning ViewModelCImpl, tying this instance
          // to that one request.
          return (T) new ChatViewModel(singletonCImpl.provideMessageRepositoryProvider.get(), singletonCImpl.provideDollRepositoryProvider.get(), singletonCImpl.ttsRepositoryProvider.get(), singletonCImpl.provideUserPreferencesProvider.get(), singletonCImpl.provideUserProfilePreferencesProvider.get(), singletonCImpl.petDialogManagerProvider.get(), singletonCImpl.provideFloatingWindowSettingsProvider.get(), singletonCImpl.provideTaskRepositoryProvider.get(), singletonCImpl.documentRepositoryProvider.get(), singletonCImpl.modelRepositoryProvider.get(), singletonCImpl.intimacyServiceProvider.get(), singletonCImpl.emotionServiceProvider.get(), singletonCImpl.dndChatHandlerProvider.get(), singletonCImpl.saveLoadServiceProvider.get(), singletonCImpl.goalSystemProvider.get(), singletonCImpl.dndStoryRepositoryProvider.get(), singletonCImpl.dndCharacterRepositoryProvider.get(), singletonCImpl.npcAvatarServiceProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), viewModelCImpl.savedStateHandle);

          case 4: // com.galderen.ai.ui.viewmodels.CheckUpdateViewModel 
          // Receives the Application object rather than just a Context, as do LoginViewModel,
          // MembershipViewModel and ProfileViewModel below.
          return (T) new CheckUpdateViewModel(ApplicationContextModule_ProvideApplicationFactory.provideApplication(singletonCImpl.applicationContextModule), singletonCImpl.versionRepositoryProvider.get());

          case 5: // com.galderen.ai.ui.viewmodels.CreateDollViewModel 
          // VrmFileRepository (singleton id 60) is injected only here, so it is first built when a
          // CreateDollViewModel is created.
          return (T) new CreateDollViewModel(singletonCImpl.provideDollRepositoryProvider.get(), singletonCImpl.ttsRepositoryProvider.get(), singletonCImpl.provideUserPreferencesProvider.get(), singletonCImpl.provideUserProfilePreferencesProvider.get(), singletonCImpl.provideTaskRepositoryProvider.get(), singletonCImpl.vrmFileRepositoryProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 6: // com.galderen.ai.ui.viewmodels.DollDetailViewModel 
          // Besides ChatViewModel, the only ViewModel given the request's SavedStateHandle. It
          // also gets MembershipApi directly instead of going through MembershipRepository.
          return (T) new DollDetailViewModel(singletonCImpl.provideDollRepositoryProvider.get(), singletonCImpl.provideMessageRepositoryProvider.get(), singletonCImpl.petDialogManagerProvider.get(), singletonCImpl.emotionServiceProvider.get(), singletonCImpl.provideMembershipApiProvider.get(), singletonCImpl.provideUserPreferencesProvider.get(), viewModelCImpl.savedStateHandle);

          case 7: // com.galderen.ai.ui.viewmodels.DollhouseViewModel 
          // Shares the same cached DollRepository, MessageRepository, PetDialogManager and
          // EmotionService as ChatViewModel and DollDetailViewModel. State held in those
          // singletons is therefore visible across all three.
          return (T) new DollhouseViewModel(singletonCImpl.provideDollRepositoryProvider.get(), singletonCImpl.provideMessageRepositoryProvider.get(), singletonCImpl.petDialogManagerProvider.get(), singletonCImpl.emotionServiceProvider.get());

          case 8: // com.galderen.ai.ui.viewmodels.EditProfileViewModel 
          return (T) new EditProfileViewModel(singletonCImpl.provideUserProfilePreferencesProvider.get(), singletonCImpl.provideUserProfileApiProvider.get(), singletonCImpl.provideUserPreferencesProvider.get());

          case 9: // com.galderen.ai.ui.viewmodels.ForgotPasswordViewModel 
          // ForgotPasswordViewModel and ResetPasswordViewModel need nothing but the shared
          // AuthApi.
          return (T) new ForgotPasswordViewModel(singletonCImpl.provideAuthApiProvider.get());

          case 10: // com.galderen.ai.ui.viewmodels.LoginViewModel 
          // LoginViewModel gets both AuthRepository and the AuthApi behind it, plus
          // UserDatabaseManager. They are the same singleton instances MainActivity receives.
          return (T) new LoginViewModel(ApplicationContextModule_ProvideApplicationFactory.provideApplication(singletonCImpl.applicationContextModule), singletonCImpl.authRepositoryProvider.get(), singletonCImpl.provideUserPreferencesProvider.get(), singletonCImpl.provideTaskRepositoryProvider.get(), singletonCImpl.provideUserProfilePreferencesProvider.get(), singletonCImpl.provideUserProfileApiProvider.get(), singletonCImpl.provideAuthApiProvider.get(), singletonCImpl.provideMembershipApiProvider.get(), singletonCImpl.userDatabaseManagerProvider.get());

          case 11: // com.galderen.ai.ui.viewmodels.MembershipViewModel 
          return (T) new MembershipViewModel(ApplicationContextModule_ProvideApplicationFactory.provideApplication(singletonCImpl.applicationContextModule), singletonCImpl.membershipRepositoryProvider.get(), singletonCImpl.provideUserPreferencesProvider.get(), singletonCImpl.provideUserProfilePreferencesProvider.get());

          case 12: // com.galderen.ai.ui.viewmodels.MessageViewModel 
          return (T) new MessageViewModel(singletonCImpl.provideMessageRepositoryProvider.get(), singletonCImpl.provideDollRepositoryProvider.get());

          case 13: // com.galderen.ai.ui.screens.notification.NotificationViewModel 
          // NotificationRepository (id 62) and NotificationApi (id 63) are reached only from here,
          // so they are first built when this ViewModel is.
          return (T) new NotificationViewModel(singletonCImpl.notificationRepositoryProvider.get(), singletonCImpl.provideUserPreferencesProvider.get());

          case 14: // com.galderen.ai.ui.viewmodels.ProfileViewModel 
          // ProfileViewModel shares UserDatabaseManager, AuthRepository and TaskRepository with
          // LoginViewModel and MainActivity.
          return (T) new ProfileViewModel(ApplicationContextModule_ProvideApplicationFactory.provideApplication(singletonCImpl.applicationContextModule), singletonCImpl.provideUserProfilePreferencesProvider.get(), singletonCImpl.provideUserPreferencesProvider.get(), singletonCImpl.authRepositoryProvider.get(), singletonCImpl.provideTaskRepositoryProvider.get(), singletonCImpl.membershipRepositoryProvider.get(), singletonCImpl.userDatabaseManagerProvider.get());

          case 15: // com.galderen.ai.ui.viewmodels.RegisterViewModel 
          return (T) new RegisterViewModel(singletonCImpl.provideAuthApiProvider.get(), singletonCImpl.provideUserPreferencesProvider.get());

          case 16: // com.galderen.ai.ui.viewmodels.ResetPasswordViewModel 
          return (T) new ResetPasswordViewModel(singletonCImpl.provideAuthApiProvider.get());

          case 17: // com.galderen.ai.ui.viewmodels.SettingsViewModel 
          return (T) new SettingsViewModel(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.provideUserPreferencesProvider.get());

          case 18: // com.galderen.ai.ui.viewmodels.TaskCenterViewModel 
          // TaskCenterViewModel gets the TaskRepository and also the TaskApi that
          // TaskRepositoryImpl itself wraps (singleton ids 21, 22, 23).
          return (T) new TaskCenterViewModel(singletonCImpl.provideTaskRepositoryProvider.get(), singletonCImpl.provideUserProfilePreferencesProvider.get(), singletonCImpl.provideUserPreferencesProvider.get(), singletonCImpl.provideTaskApiProvider.get());

          case 19: // com.galderen.ai.ui.viewmodels.VersionViewModel 
          // VersionViewModel and CheckUpdateViewModel share one cached VersionRepository.
          return (T) new VersionViewModel(singletonCImpl.versionRepositoryProvider.get(), singletonCImpl.provideUserProfilePreferencesProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          // Any id outside 0 to 19 throws AssertionError carrying the id.
          default: throw new AssertionError(id);
        }
      }
    }
  }

  /**
   * Component that outlives individual Activity instances and parents every ActivityCImpl and
   * ViewModel component created for them. It holds one provider, for the retained lifecycle
   * object.
   */
  private static final class ActivityRetainedCImpl extends GalderenApplication_HiltComponents.ActivityRetainedC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl = this;

    /**
     * Wrapped in DoubleCheck, so one retained component always returns the same
     * ActivityRetainedLifecycle.
     */
    private Provider<ActivityRetainedLifecycle> provideActivityRetainedLifecycleProvider;

    private ActivityRetainedCImpl(SingletonCImpl singletonCImpl,
        SavedStateHandleHolder savedStateHandleHolderParam) {
      this.singletonCImpl = singletonCImpl;

      initialize(savedStateHandleHolderParam);

    }

    @SuppressWarnings("unchecked")
    private void initialize(final SavedStateHandleHolder savedStateHandleHolderParam) {
      // Single-case SwitchingProvider. Id 0 calls the Hilt lifecycle module factory on the first
      // get(), and DoubleCheck caches that result.
      this.provideActivityRetainedLifecycleProvider = DoubleCheck.provider(new SwitchingProvider<ActivityRetainedLifecycle>(singletonCImpl, activityRetainedCImpl, 0));
    }

    @Override
    public ActivityComponentBuilder activityComponentBuilder() {
      // ActivityCBuilder receives this retained component, so every activity built from it shares
      // the same lifecycle object and ViewModel scope.
      return new ActivityCBuilder(singletonCImpl, activityRetainedCImpl);
    }

    @Override
    public ActivityRetainedLifecycle getActivityRetainedLifecycle() {
      return provideActivityRetainedLifecycleProvider.get();
    }

    /**
     * Knows only id 0; any other id throws AssertionError.
     */
    private static final class SwitchingProvider<T> implements Provider<T> {
      private final SingletonCImpl singletonCImpl;

      private final ActivityRetainedCImpl activityRetainedCImpl;

      private final int id;

      SwitchingProvider(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl,
          int id) {
        this.singletonCImpl = singletonCImpl;
        this.activityRetainedCImpl = activityRetainedCImpl;
        this.id = id;
      }

      @SuppressWarnings("unchecked")
      @Override
      public T get() {
        switch (id) {
          case 0: // dagger.hilt.android.ActivityRetainedLifecycle 
          return (T) ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory.provideActivityRetainedLifecycle();

          default: throw new AssertionError(id);
        }
      }
    }
  }

  /**
   * Component for one Android Service. Member injection here draws on the singleton providers
   * only.
   */
  private static final class ServiceCImpl extends GalderenApplication_HiltComponents.ServiceC {
    private final SingletonCImpl singletonCImpl;

    private final ServiceCImpl serviceCImpl = this;

    private ServiceCImpl(SingletonCImpl singletonCImpl, Service serviceParam) {
      this.singletonCImpl = singletonCImpl;


    }

    @Override
    public void injectAppDownloadService(AppDownloadService appDownloadService) {
    }

    @Override
    public void injectAppUpdateService(AppUpdateService appUpdateService) {
    }

    @Override
    public void injectSilentUpdateService(SilentUpdateService silentUpdateService) {
    }

    @Override
    public void injectTokenValidationService(TokenValidationService tokenValidationService) {
      // Routes to injectTokenValidationService2, which assigns the three fields in order.
      injectTokenValidationService2(tokenValidationService);
    }

    /**
     * Sets AuthApi, VersionApi and UserPreferences on the service. AuthApi and VersionApi are both
     * built on the shared auth Retrofit (ids 31 and 59), so the first of them built also creates
     * that Retrofit and its OkHttpClient.
     */
    private TokenValidationService injectTokenValidationService2(TokenValidationService instance) {
      TokenValidationService_MembersInjector.injectAuthApi(instance, singletonCImpl.provideAuthApiProvider.get());
      TokenValidationService_MembersInjector.injectVersionApi(instance, singletonCImpl.provideVersionApiProvider.get());
      TokenValidationService_MembersInjector.injectUserPreferences(instance, singletonCImpl.provideUserPreferencesProvider.get());
      return instance;
    }
  }

  /**
   * Root component. It owns every app-wide provider, creates the retained and service builders,
   * and exposes entry-point getters. All providers are created when the component is built, but
   * the objects behind them appear lazily.
   */
  private static final class SingletonCImpl extends GalderenApplication_HiltComponents.SingletonC {
    /**
     * Kept so SwitchingProvider cases can ask the ApplicationContextModule factories for the
     * Context or Application on each call.
     */
    private final ApplicationContextModule applicationContextModule;

    /**
     * Self reference passed into every SwitchingProvider and child builder, giving each nested
     * class the same route back to this component's fields.
     */
    private final SingletonCImpl singletonCImpl = this;

    /**
     * One OkHttpClient serves both Retrofit instances, AIService and NpcAvatarService.
     */
    private Provider<OkHttpClient> provideOkHttpClientProvider;

    /**
     * Two singletons share the Retrofit type and differ only in the field and factory that built
     * them: id 2 here, and id 6 for provideAuthRetrofitProvider.
     */
    private Provider<Retrofit> provideElevenLabsRetrofitProvider;

    private Provider<ElevenLabsApi> provideElevenLabsApiProvider;

    private Provider<UserPreferences> provideUserPreferencesProvider;

    private Provider<Retrofit> provideAuthRetrofitProvider;

    private Provider<VoiceApi> provideVoiceApiProvider;

    private Provider<TtsRepository> ttsRepositoryProvider;

    private Provider<UserProfilePreferences> provideUserProfilePreferencesProvider;

    private Provider<UserDatabaseManager> userDatabaseManagerProvider;

    private Provider<MessageRepositoryImpl> messageRepositoryImplProvider;

    private Provider<MessageRepository> provideMessageRepositoryProvider;

    /**
     * Context cached after passing through AppModule's own provider. DollRepositoryImpl and
     * HybridStoryBibleRetriever get their Context from here, while other bindings call the
     * ApplicationContextModule factory directly.
     */
    private Provider<Context> provideContextProvider;

    private Provider<UserDataStoreManager> userDataStoreManagerProvider;

    private Provider<DollApi> provideDollApiProvider;

    private Provider<DollRepositoryImpl> dollRepositoryImplProvider;

    private Provider<DollRepository> provideDollRepositoryProvider;

    private Provider<AIService> provideAIServiceProvider;

    private Provider<PetDialogManager> petDialogManagerProvider;

    private Provider<ModelRepository> modelRepositoryProvider;

    private Provider<IntimacyService> intimacyServiceProvider;

    private Provider<FloatingWindowSettings> provideFloatingWindowSettingsProvider;

    private Provider<TaskApi> provideTaskApiProvider;

    /**
     * A single AppDatabase, shared by TaskDao and PlayerGoalDao.
     */
    private Provider<AppDatabase> provideDatabaseProvider;

    private Provider<TaskDao> provideTaskDaoProvider;

    private Provider<TaskRepositoryImpl> taskRepositoryImplProvider;

    private Provider<TaskRepository> provideTaskRepositoryProvider;

    private Provider<OnnxEmbeddingService> provideOnnxEmbeddingServiceProvider;

    private Provider<VectorDatabaseManager> provideVectorDatabaseManagerProvider;

    private Provider<SharedPreferences> provideSharedPreferencesProvider;

    private Provider<RuleIndexService> provideRuleIndexServiceProvider;

    private Provider<AuthApi> provideAuthApiProvider;

    private Provider<AuthRepository> authRepositoryProvider;

    private Provider<MembershipApi> provideMembershipApiProvider;

    private Provider<UserProfileApi> provideUserProfileApiProvider;

    private Provider<RuleEmbeddingService> provideRuleEmbeddingServiceProvider;

    private Provider<VectorDatabaseService> provideVectorDatabaseServiceProvider;

    private Provider<PhoneChangeApi> providePhoneChangeApiProvider;

    private Provider<DocumentApi> provideDocumentApiProvider;

    private Provider<DocumentRepository> documentRepositoryProvider;

    private Provider<EmotionService> emotionServiceProvider;

    private Provider<DndStoryRepository> dndStoryRepositoryProvider;

    private Provider<DndCharacterRepository> dndCharacterRepositoryProvider;

    private Provider<TimeService> timeServiceProvider;

    private Provider<DollPositioningService> dollPositioningServiceProvider;

    private Provider<PlayerGoalDao> providePlayerGoalDaoProvider;

    private Provider<PlayerGoalRepository> playerGoalRepositoryProvider;

    private Provider<GoalSystem> goalSystemProvider;

    private Provider<SaveLoadService> saveLoadServiceProvider;

    /**
     * Assigned a DelegateFactory in initialize(), because StoryBibleManager and
     * HybridStoryBibleRetriever each depend on the other.
     */
    private Provider<StoryBibleManager> storyBibleManagerProvider;

    private Provider<HybridStoryBibleRetriever> hybridStoryBibleRetrieverProvider;

    private Provider<RuleRetrievalService> ruleRetrievalServiceProvider;

    private Provider<FeedbackParser> provideFeedbackParserProvider;

    private Provider<DndAiService> dndAiServiceProvider;

    private Provider<DiceService> provideDiceServiceProvider;

    private Provider<CheckProcessor> provideCheckProcessorProvider;

    private Provider<CheckQueueManager> provideCheckQueueManagerProvider;

    private Provider<NpcAvatarService> npcAvatarServiceProvider;

    private Provider<DndChatHandler> dndChatHandlerProvider;

    private Provider<VersionApi> provideVersionApiProvider;

    private Provider<VersionRepository> versionRepositoryProvider;

    private Provider<VrmFileRepository> vrmFileRepositoryProvider;

    private Provider<MembershipRepository> membershipRepositoryProvider;

    private Provider<NotificationApi> provideNotificationApiProvider;

    private Provider<NotificationRepository> notificationRepositoryProvider;

    private SingletonCImpl(ApplicationContextModule applicationContextModuleParam) {
      this.applicationContextModule = applicationContextModuleParam;
      initialize(applicationContextModuleParam);

    }

    @SuppressWarnings("unchecked")
    private void initialize(final ApplicationContextModule applicationContextModuleParam) {
      // Every provider below is created up front. SwitchingProvider.get() reads sibling fields
      // only when called, so nothing is constructed yet and assignment order does not limit which
      // provider may depend on which. DoubleCheck caches the first result, so later get() calls
      // from any thread return that same instance.
      this.provideOkHttpClientProvider = DoubleCheck.provider(new SwitchingProvider<OkHttpClient>(singletonCImpl, 3));
      this.provideElevenLabsRetrofitProvider = DoubleCheck.provider(new SwitchingProvider<Retrofit>(singletonCImpl, 2));
      this.provideElevenLabsApiProvider = DoubleCheck.provider(new SwitchingProvider<ElevenLabsApi>(singletonCImpl, 1));
      this.provideUserPreferencesProvider = DoubleCheck.provider(new SwitchingProvider<UserPreferences>(singletonCImpl, 4));
      this.provideAuthRetrofitProvider = DoubleCheck.provider(new SwitchingProvider<Retrofit>(singletonCImpl, 6));
      this.provideVoiceApiProvider = DoubleCheck.provider(new SwitchingProvider<VoiceApi>(singletonCImpl, 5));
      // Ids follow first-request order, not field order. TtsRepository is 0, and its get()
      // triggers ElevenLabsApi (1), which needs the ElevenLabs Retrofit (2), which needs
      // OkHttpClient (3).
      this.ttsRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<TtsRepository>(singletonCImpl, 0));
      this.provideUserProfilePreferencesProvider = DoubleCheck.provider(new SwitchingProvider<UserProfilePreferences>(singletonCImpl, 7));
      this.userDatabaseManagerProvider = DoubleCheck.provider(new SwitchingProvider<UserDatabaseManager>(singletonCImpl, 10));
      this.messageRepositoryImplProvider = DoubleCheck.provider(new SwitchingProvider<MessageRepositoryImpl>(singletonCImpl, 9));
      // MessageRepository and MessageRepositoryImpl are cached separately, but id 8 is built from
      // the cached result of id 9. DollRepository (11 over 12) and TaskRepository (21 over 22)
      // follow the same layout.
      this.provideMessageRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<MessageRepository>(singletonCImpl, 8));
      this.provideContextProvider = DoubleCheck.provider(new SwitchingProvider<Context>(singletonCImpl, 13));
      this.userDataStoreManagerProvider = DoubleCheck.provider(new SwitchingProvider<UserDataStoreManager>(singletonCImpl, 14));
      this.provideDollApiProvider = DoubleCheck.provider(new SwitchingProvider<DollApi>(singletonCImpl, 15));
      this.dollRepositoryImplProvider = DoubleCheck.provider(new SwitchingProvider<DollRepositoryImpl>(singletonCImpl, 12));
      this.provideDollRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<DollRepository>(singletonCImpl, 11));
      this.provideAIServiceProvider = DoubleCheck.provider(new SwitchingProvider<AIService>(singletonCImpl, 17));
      this.petDialogManagerProvider = DoubleCheck.provider(new SwitchingProvider<PetDialogManager>(singletonCImpl, 16));
      this.modelRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<ModelRepository>(singletonCImpl, 18));
      this.intimacyServiceProvider = DoubleCheck.provider(new SwitchingProvider<IntimacyService>(singletonCImpl, 19));
      this.provideFloatingWindowSettingsProvider = DoubleCheck.provider(new SwitchingProvider<FloatingWindowSettings>(singletonCImpl, 20));
      this.provideTaskApiProvider = DoubleCheck.provider(new SwitchingProvider<TaskApi>(singletonCImpl, 23));
      this.provideDatabaseProvider = DoubleCheck.provider(new SwitchingProvider<AppDatabase>(singletonCImpl, 25));
      this.provideTaskDaoProvider = DoubleCheck.provider(new SwitchingProvider<TaskDao>(singletonCImpl, 24));
      this.taskRepositoryImplProvider = DoubleCheck.provider(new SwitchingProvider<TaskRepositoryImpl>(singletonCImpl, 22));
      this.provideTaskRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<TaskRepository>(singletonCImpl, 21));
      this.provideOnnxEmbeddingServiceProvider = DoubleCheck.provider(new SwitchingProvider<OnnxEmbeddingService>(singletonCImpl, 28));
      this.provideVectorDatabaseManagerProvider = DoubleCheck.provider(new SwitchingProvider<VectorDatabaseManager>(singletonCImpl, 27));
      this.provideSharedPreferencesProvider = DoubleCheck.provider(new SwitchingProvider<SharedPreferences>(singletonCImpl, 29));
      this.provideRuleIndexServiceProvider = DoubleCheck.provider(new SwitchingProvider<RuleIndexService>(singletonCImpl, 26));
      this.provideAuthApiProvider = DoubleCheck.provider(new SwitchingProvider<AuthApi>(singletonCImpl, 31));
      this.authRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<AuthRepository>(singletonCImpl, 30));
      this.provideMembershipApiProvider = DoubleCheck.provider(new SwitchingProvider<MembershipApi>(singletonCImpl, 32));
      this.provideUserProfileApiProvider = DoubleCheck.provider(new SwitchingProvider<UserProfileApi>(singletonCImpl, 33));
      this.provideRuleEmbeddingServiceProvider = DoubleCheck.provider(new SwitchingProvider<RuleEmbeddingService>(singletonCImpl, 35));
      this.provideVectorDatabaseServiceProvider = DoubleCheck.provider(new SwitchingProvider<VectorDatabaseService>(singletonCImpl, 34));
      this.providePhoneChangeApiProvider = DoubleCheck.provider(new SwitchingProvider<PhoneChangeApi>(singletonCImpl, 36));
      this.provideDocumentApiProvider = DoubleCheck.provider(new SwitchingProvider<DocumentApi>(singletonCImpl, 38));
      this.documentRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<DocumentRepository>(singletonCImpl, 37));
      this.emotionServiceProvider = DoubleCheck.provider(new SwitchingProvider<EmotionService>(singletonCImpl, 39));
      this.dndStoryRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<DndStoryRepository>(singletonCImpl, 41));
      this.dndCharacterRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<DndCharacterRepository>(singletonCImpl, 42));
      this.timeServiceProvider = DoubleCheck.provider(new SwitchingProvider<TimeService>(singletonCImpl, 43));
      this.dollPositioningServiceProvider = DoubleCheck.provider(new SwitchingProvider<DollPositioningService>(singletonCImpl, 44));
      this.providePlayerGoalDaoProvider = DoubleCheck.provider(new SwitchingProvider<PlayerGoalDao>(singletonCImpl, 47));
      this.playerGoalRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<PlayerGoalRepository>(singletonCImpl, 46));
      this.goalSystemProvider = DoubleCheck.provider(new SwitchingProvider<GoalSystem>(singletonCImpl, 45));
      this.saveLoadServiceProvider = DoubleCheck.provider(new SwitchingProvider<SaveLoadService>(singletonCImpl, 48));
      // Placeholder created first, so the StoryBibleManager and HybridStoryBibleRetriever cycle
      // has a fixed provider object to refer to. A get() on it before setDelegate would fail, but
      // no provider is called during initialize().
      this.storyBibleManagerProvider = new DelegateFactory<>();
      this.hybridStoryBibleRetrieverProvider = DoubleCheck.provider(new SwitchingProvider<HybridStoryBibleRetriever>(singletonCImpl, 50));
      // Either half of the cycle can be requested first. Asking for the retriever builds the
      // manager inside the retriever's get(). The manager itself stores only a Lazy of the
      // retriever, so neither construction waits on the other.
      DelegateFactory.setDelegate(storyBibleManagerProvider, DoubleCheck.provider(new SwitchingProvider<StoryBibleManager>(singletonCImpl, 49)));
      this.ruleRetrievalServiceProvider = DoubleCheck.provider(new SwitchingProvider<RuleRetrievalService>(singletonCImpl, 52));
      this.provideFeedbackParserProvider = DoubleCheck.provider(new SwitchingProvider<FeedbackParser>(singletonCImpl, 53));
      this.dndAiServiceProvider = DoubleCheck.provider(new SwitchingProvider<DndAiService>(singletonCImpl, 51));
      this.provideDiceServiceProvider = DoubleCheck.provider(new SwitchingProvider<DiceService>(singletonCImpl, 55));
      this.provideCheckProcessorProvider = DoubleCheck.provider(new SwitchingProvider<CheckProcessor>(singletonCImpl, 54));
      this.provideCheckQueueManagerProvider = DoubleCheck.provider(new SwitchingProvider<CheckQueueManager>(singletonCImpl, 56));
      this.npcAvatarServiceProvider = DoubleCheck.provider(new SwitchingProvider<NpcAvatarService>(singletonCImpl, 57));
      // DndChatHandler (id 40) comes after all of its dependencies here, though order is not
      // required. Its get() pulls fourteen singletons, including the story bible pair,
      // DndAiService and the check services.
      this.dndChatHandlerProvider = DoubleCheck.provider(new SwitchingProvider<DndChatHandler>(singletonCImpl, 40));
      this.provideVersionApiProvider = DoubleCheck.provider(new SwitchingProvider<VersionApi>(singletonCImpl, 59));
      this.versionRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<VersionRepository>(singletonCImpl, 58));
      this.vrmFileRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<VrmFileRepository>(singletonCImpl, 60));
      this.membershipRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<MembershipRepository>(singletonCImpl, 61));
      this.provideNotificationApiProvider = DoubleCheck.provider(new SwitchingProvider<NotificationApi>(singletonCImpl, 63));
      this.notificationRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<NotificationRepository>(singletonCImpl, 62));
    }

    @Override
    public void injectGalderenApplication(GalderenApplication galderenApplication) {
    }

    @Override
    public Set<Boolean> getDisableFragmentGetContextFix() {
      // Returns an empty set, so this component supplies no value for Hilt's fragment getContext
      // option and Hilt's default behaviour applies.
      return Collections.<Boolean>emptySet();
    }

    @Override
    public ActivityRetainedComponentBuilder retainedComponentBuilder() {
      // A new builder per call. Each retained component built from it still shares this
      // singleton's providers.
      return new ActivityRetainedCBuilder(singletonCImpl);
    }

    @Override
    public ServiceComponentBuilder serviceComponentBuilder() {
      // Each service gets its own ServiceCImpl through a new builder, all over the same singleton.
      return new ServiceCBuilder(singletonCImpl);
    }

    /**
     * The entry-point getters all return the cached singleton, building it on the first call. For
     * example, ruleIndexService() resolves id 26, which needs VectorDatabaseManager (27), which
     * needs OnnxEmbeddingService (28), and also SharedPreferences (29).
     */
    @Override
    public TtsRepository ttsRepository() {
      return ttsRepositoryProvider.get();
    }

    @Override
    public UserPreferences userPreferences() {
      return provideUserPreferencesProvider.get();
    }

    @Override
    public UserProfilePreferences userProfilePreferences() {
      return provideUserProfilePreferencesProvider.get();
    }

    @Override
    public MessageRepository messageRepository() {
      return provideMessageRepositoryProvider.get();
    }

    @Override
    public DollRepository dollRepository() {
      return provideDollRepositoryProvider.get();
    }

    @Override
    public PetDialogManager petDialogManager() {
      return petDialogManagerProvider.get();
    }

    @Override
    public ModelRepository modelRepository() {
      return modelRepositoryProvider.get();
    }

    @Override
    public IntimacyService intimacyService() {
      return intimacyServiceProvider.get();
    }

    @Override
    public FloatingWindowSettings floatingWindowSettings() {
      return provideFloatingWindowSettingsProvider.get();
    }

    @Override
    public TaskRepository taskRepository() {
      return provideTaskRepositoryProvider.get();
    }

    @Override
    public RuleIndexService ruleIndexService() {
      return provideRuleIndexServiceProvider.get();
    }

    /**
     * Field-injects the Lazy retriever after StoryBibleManager_Factory.newInstance has built the
     * manager with its DndStoryRepository. DoubleCheck.lazy defers building the retriever until
     * the manager first calls get() on it, and every later get() returns the same cached
     * retriever.
     */
    private StoryBibleManager injectStoryBibleManager(StoryBibleManager instance) {
      StoryBibleManager_MembersInjector.injectHybridRetrieverLazy(instance, DoubleCheck.lazy(hybridStoryBibleRetrieverProvider));
      return instance;
    }

    /**
     * Central switch for singleton bindings, where each id is either a direct constructor call or
     * a module factory method. initialize() wraps every instance in DoubleCheck, so each case runs
     * at most once per component.
     */
    private static final class SwitchingProvider<T> implements Provider<T> {
      private final SingletonCImpl singletonCImpl;

      private final int id;

      SwitchingProvider(SingletonCImpl singletonCImpl, int id) {
        this.singletonCImpl = singletonCImpl;
        this.id = id;
      }

      @SuppressWarnings("unchecked")
      @Override
      public T get() {
        switch (id) {
          case 0: // com.galderen.ai.data.repository.TtsRepository 
          // TtsRepository combines ElevenLabsApi, built on the ElevenLabs Retrofit, with VoiceApi,
          // built on the auth Retrofit. Creating it therefore instantiates both Retrofit objects
          // over the one OkHttpClient.
          return (T) new TtsRepository(singletonCImpl.provideElevenLabsApiProvider.get(), singletonCImpl.provideUserPreferencesProvider.get(), singletonCImpl.provideVoiceApiProvider.get());

          case 1: // com.galderen.ai.data.remote.api.ElevenLabsApi 
          return (T) NetworkModule_ProvideElevenLabsApiFactory.provideElevenLabsApi(singletonCImpl.provideElevenLabsRetrofitProvider.get());

          case 2: // retrofit2.Retrofit 
          return (T) NetworkModule_ProvideElevenLabsRetrofitFactory.provideElevenLabsRetrofit(singletonCImpl.provideOkHttpClientProvider.get());

          case 3: // okhttp3.OkHttpClient 
          // OkHttpClient is built from the application context. It underlies ids 2, 6, 17 and 57,
          // so it is first constructed under whichever of those is requested first.
          return (T) NetworkModule_ProvideOkHttpClientFactory.provideOkHttpClient(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 4: // com.galderen.ai.data.local.datastore.UserPreferences 
          return (T) AppModule_ProvideUserPreferencesFactory.provideUserPreferences(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 5: // com.galderen.ai.data.remote.api.VoiceApi 
          return (T) NetworkModule_ProvideVoiceApiFactory.provideVoiceApi(singletonCImpl.provideAuthRetrofitProvider.get());

          case 6: // retrofit2.Retrofit 
          // The auth Retrofit is the base for ten APIs: VoiceApi, DollApi, TaskApi, AuthApi,
          // MembershipApi, UserProfileApi, PhoneChangeApi, DocumentApi, VersionApi and
          // NotificationApi.
          return (T) NetworkModule_ProvideAuthRetrofitFactory.provideAuthRetrofit(singletonCImpl.provideOkHttpClientProvider.get());

          case 7: // com.galderen.ai.data.local.datastore.UserProfilePreferences 
          return (T) AppModule_ProvideUserProfilePreferencesFactory.provideUserProfilePreferences(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 8: // com.galderen.ai.data.repository.MessageRepository 
          // The interface binding is produced by AppModule from the cached impl at id 9, not from
          // a second construction.
          return (T) AppModule_ProvideMessageRepositoryFactory.provideMessageRepository(singletonCImpl.messageRepositoryImplProvider.get());

          case 9: // com.galderen.ai.data.repository.MessageRepositoryImpl 
          // MessageRepositoryImpl shares the single UserDatabaseManager and UserPreferences with
          // DollRepositoryImpl and both D&D repositories (ids 41 and 42).
          return (T) new MessageRepositoryImpl(singletonCImpl.userDatabaseManagerProvider.get(), singletonCImpl.provideUserPreferencesProvider.get());

          case 10: // com.galderen.ai.data.local.database.UserDatabaseManager 
          // UserDatabaseManager needs only the application context, so requesting it builds
          // nothing else.
          return (T) new UserDatabaseManager(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 11: // com.galderen.ai.data.repository.DollRepository 
          return (T) AppModule_ProvideDollRepositoryFactory.provideDollRepository(singletonCImpl.dollRepositoryImplProvider.get());

          case 12: // com.galderen.ai.data.repository.DollRepositoryImpl 
          // One of two bindings, with id 50, that take Context from provideContextProvider instead
          // of calling the module factory directly. It also needs UserDataStoreManager (14) and
          // DollApi (15).
          return (T) new DollRepositoryImpl(singletonCImpl.provideContextProvider.get(), singletonCImpl.userDatabaseManagerProvider.get(), singletonCImpl.provideUserPreferencesProvider.get(), singletonCImpl.userDataStoreManagerProvider.get(), singletonCImpl.provideDollApiProvider.get());

          case 13: // android.content.Context 
          // AppModule's provideContext receives the module's application context. Its result is
          // what id 13 caches.
          return (T) AppModule_ProvideContextFactory.provideContext(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 14: // com.galderen.ai.data.local.datastore.UserDataStoreManager 
          return (T) new UserDataStoreManager(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 15: // com.galderen.ai.data.remote.api.DollApi 
          return (T) NetworkModule_ProvideDollApiFactory.provideDollApi(singletonCImpl.provideAuthRetrofitProvider.get());

          case 16: // com.galderen.ai.data.remote.api.PetDialogManager 
          // PetDialogManager depends on AIService (17), so the first PetDialogManager also builds
          // AIService and, if needed, OkHttpClient.
          return (T) new PetDialogManager(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.provideAIServiceProvider.get());

          case 17: // com.galderen.ai.data.remote.api.AIService 
          // AIService is built directly on OkHttpClient plus both preference stores, not on a
          // Retrofit. PetDialogManager (16), ModelRepository (18) and DndAiService (51) share it.
          return (T) NetworkModule_ProvideAIServiceFactory.provideAIService(singletonCImpl.provideOkHttpClientProvider.get(), singletonCImpl.provideUserProfilePreferencesProvider.get(), singletonCImpl.provideUserPreferencesProvider.get());

          case 18: // com.galderen.ai.data.repository.ModelRepository 
          return (T) new ModelRepository(singletonCImpl.provideAIServiceProvider.get(), singletonCImpl.provideUserPreferencesProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 19: // com.galderen.ai.service.IntimacyService 
          // IntimacyService gets the Application object and the cached DollRepository, which may
          // trigger the chain 11, 12, 13, 14 and 15 on first use.
          return (T) new IntimacyService(singletonCImpl.provideDollRepositoryProvider.get(), ApplicationContextModule_ProvideApplicationFactory.provideApplication(singletonCImpl.applicationContextModule));

          case 20: // com.galderen.ai.data.local.datastore.FloatingWindowSettings 
          return (T) AppModule_ProvideFloatingWindowSettingsFactory.provideFloatingWindowSettings(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 21: // com.galderen.ai.data.repository.TaskRepository 
          // Built from the cached TaskRepositoryImpl at id 22, so both types refer to data from
          // the same impl instance.
          return (T) AppModule_ProvideTaskRepositoryFactory.provideTaskRepository(singletonCImpl.taskRepositoryImplProvider.get());

          case 22: // com.galderen.ai.data.repository.TaskRepositoryImpl 
          // TaskRepositoryImpl combines the remote TaskApi and the local TaskDao with
          // UserPreferences.
          return (T) new TaskRepositoryImpl(singletonCImpl.provideTaskApiProvider.get(), singletonCImpl.provideTaskDaoProvider.get(), singletonCImpl.provideUserPreferencesProvider.get());

          case 23: // com.galderen.ai.data.remote.api.TaskApi 
          return (T) NetworkModule_ProvideTaskApiFactory.provideTaskApi(singletonCImpl.provideAuthRetrofitProvider.get());

          case 24: // com.galderen.ai.data.local.database.TaskDao 
          // The DAO is obtained from the cached AppDatabase, so it and PlayerGoalDao (47) work on
          // one database instance.
          return (T) AppModule_ProvideTaskDaoFactory.provideTaskDao(singletonCImpl.provideDatabaseProvider.get());

          case 25: // com.galderen.ai.data.local.database.AppDatabase 
          // Whichever DAO is requested first opens the database through AppModule's factory.
          return (T) AppModule_ProvideDatabaseFactory.provideDatabase(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 26: // com.galderen.ai.dnd.service.RuleIndexService 
          // RuleIndexService needs VectorDatabaseManager and SharedPreferences. Its first get()
          // builds ids 27, 28 and 29 if none exist yet.
          return (T) AppModule_ProvideRuleIndexServiceFactory.provideRuleIndexService(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.provideVectorDatabaseManagerProvider.get(), singletonCImpl.provideSharedPreferencesProvider.get());

          case 27: // com.galderen.ai.dnd.service.VectorDatabaseManager 
          return (T) AppModule_ProvideVectorDatabaseManagerFactory.provideVectorDatabaseManager(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.provideOnnxEmbeddingServiceProvider.get());

          case 28: // com.galderen.ai.dnd.ai.OnnxEmbeddingService 
          // OnnxEmbeddingService is shared by VectorDatabaseManager (27), RuleEmbeddingService
          // (35) and HybridStoryBibleRetriever (50), so all three use one instance.
          return (T) AppModule_ProvideOnnxEmbeddingServiceFactory.provideOnnxEmbeddingService(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 29: // android.content.SharedPreferences 
          return (T) AppModule_ProvideSharedPreferencesFactory.provideSharedPreferences(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 30: // com.galderen.ai.data.repository.AuthRepository 
          // AuthRepository wraps the same AuthApi that ChangePasswordViewModel, RegisterViewModel
          // and TokenValidationService receive directly.
          return (T) new AuthRepository(singletonCImpl.provideAuthApiProvider.get(), singletonCImpl.provideUserPreferencesProvider.get(), singletonCImpl.provideUserProfilePreferencesProvider.get());

          case 31: // com.galderen.ai.data.remote.api.AuthApi 
          return (T) NetworkModule_ProvideAuthApiFactory.provideAuthApi(singletonCImpl.provideAuthRetrofitProvider.get());

          case 32: // com.galderen.ai.data.remote.api.MembershipApi 
          return (T) NetworkModule_ProvideMembershipApiFactory.provideMembershipApi(singletonCImpl.provideAuthRetrofitProvider.get());

          case 33: // com.galderen.ai.data.remote.api.UserProfileApi 
          return (T) NetworkModule_ProvideUserProfileApiFactory.provideUserProfileApi(singletonCImpl.provideAuthRetrofitProvider.get());

          case 34: // com.galderen.ai.dnd.ai.VectorDatabaseService 
          // VectorDatabaseService sits on RuleEmbeddingService, which itself sits on
          // OnnxEmbeddingService. This is a separate object from VectorDatabaseManager (27),
          // though both reach the same embedding service.
          return (T) AppModule_ProvideVectorDatabaseServiceFactory.provideVectorDatabaseService(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.provideRuleEmbeddingServiceProvider.get());

          case 35: // com.galderen.ai.dnd.ai.RuleEmbeddingService 
          return (T) AppModule_ProvideRuleEmbeddingServiceFactory.provideRuleEmbeddingService(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.provideOnnxEmbeddingServiceProvider.get());

          case 36: // com.galderen.ai.data.remote.api.PhoneChangeApi 
          return (T) NetworkModule_ProvidePhoneChangeApiFactory.providePhoneChangeApi(singletonCImpl.provideAuthRetrofitProvider.get());

          case 37: // com.galderen.ai.data.repository.DocumentRepository 
          // DocumentRepository combines DocumentApi (38) with UserPreferences and the application
          // context. ChatViewModel is its only consumer here.
          return (T) new DocumentRepository(singletonCImpl.provideDocumentApiProvider.get(), singletonCImpl.provideUserPreferencesProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 38: // com.galderen.ai.data.remote.api.DocumentApi 
          return (T) NetworkModule_ProvideDocumentApiFactory.provideDocumentApi(singletonCImpl.provideAuthRetrofitProvider.get());

          case 39: // com.galderen.ai.service.EmotionService 
          // EmotionService depends only on the cached DollRepository.
          return (T) new EmotionService(singletonCImpl.provideDollRepositoryProvider.get());

          case 40: // com.galderen.ai.dnd.DndChatHandler 
          // Passing storyBibleManagerProvider.get() goes through the DelegateFactory to the cached
          // manager. Argument order decides construction order, so the story and character
          // repositories are built before the rest.
          return (T) new DndChatHandler(singletonCImpl.dndStoryRepositoryProvider.get(), singletonCImpl.dndCharacterRepositoryProvider.get(), singletonCImpl.provideMessageRepositoryProvider.get(), singletonCImpl.provideDollRepositoryProvider.get(), singletonCImpl.timeServiceProvider.get(), singletonCImpl.dollPositioningServiceProvider.get(), singletonCImpl.goalSystemProvider.get(), singletonCImpl.saveLoadServiceProvider.get(), singletonCImpl.storyBibleManagerProvider.get(), singletonCImpl.dndAiServiceProvider.get(), singletonCImpl.provideCheckProcessorProvider.get(), singletonCImpl.provideCheckQueueManagerProvider.get(), singletonCImpl.provideFeedbackParserProvider.get(), singletonCImpl.npcAvatarServiceProvider.get());

          case 41: // com.galderen.ai.data.repository.DndStoryRepository 
          // DndStoryRepository and DndCharacterRepository each take the shared UserDatabaseManager
          // and UserPreferences.
          return (T) new DndStoryRepository(singletonCImpl.userDatabaseManagerProvider.get(), singletonCImpl.provideUserPreferencesProvider.get());

          case 42: // com.galderen.ai.data.repository.DndCharacterRepository 
          return (T) new DndCharacterRepository(singletonCImpl.userDatabaseManagerProvider.get(), singletonCImpl.provideUserPreferencesProvider.get());

          case 43: // com.galderen.ai.dnd.service.TimeService 
          // TimeService takes no arguments but is still cached, and DndChatHandler is its only
          // consumer here.
          return (T) new TimeService();

          case 44: // com.galderen.ai.doll.positioning.DollPositioningService 
          // DollPositioningService takes only the application context and is injected only into
          // DndChatHandler.
          return (T) new DollPositioningService(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 45: // com.galderen.ai.dnd.goal.GoalSystem 
          // Requesting GoalSystem builds, in turn, PlayerGoalRepository (46), PlayerGoalDao (47)
          // and, if absent, AppDatabase (25).
          return (T) new GoalSystem(singletonCImpl.playerGoalRepositoryProvider.get());

          case 46: // com.galderen.ai.data.repository.PlayerGoalRepository 
          return (T) new PlayerGoalRepository(singletonCImpl.providePlayerGoalDaoProvider.get());

          case 47: // com.galderen.ai.data.local.database.PlayerGoalDao 
          return (T) AppModule_ProvidePlayerGoalDaoFactory.providePlayerGoalDao(singletonCImpl.provideDatabaseProvider.get());

          case 48: // com.galderen.ai.dnd.save.SaveLoadService 
          // SaveLoadService shares the story, character and goal repositories with DndChatHandler
          // and GoalSystem, so saving and loading work on the same instances.
          return (T) new SaveLoadService(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.dndStoryRepositoryProvider.get(), singletonCImpl.dndCharacterRepositoryProvider.get(), singletonCImpl.playerGoalRepositoryProvider.get());

          case 49: // com.galderen.ai.dnd.service.StoryBibleManager 
          // Constructs the manager, then field-injects it. injectStoryBibleManager attaches the
          // Lazy retriever before the instance is returned and cached.
          return (T) singletonCImpl.injectStoryBibleManager(StoryBibleManager_Factory.newInstance(singletonCImpl.dndStoryRepositoryProvider.get()));

          case 50: // com.galderen.ai.dnd.ai.HybridStoryBibleRetriever 
          // Receives the manager directly. If the retriever is requested before the manager, this
          // get() builds the manager here first.
          return (T) new HybridStoryBibleRetriever(singletonCImpl.provideContextProvider.get(), singletonCImpl.storyBibleManagerProvider.get(), singletonCImpl.provideOnnxEmbeddingServiceProvider.get());

          case 51: // com.galderen.ai.dnd.ai.DndAiService 
          // DndAiService needs both halves of the story bible cycle. Java evaluates arguments left
          // to right, so the manager is cached before the retriever is asked for.
          return (T) new DndAiService(singletonCImpl.provideAIServiceProvider.get(), singletonCImpl.ruleRetrievalServiceProvider.get(), singletonCImpl.provideRuleIndexServiceProvider.get(), singletonCImpl.provideFeedbackParserProvider.get(), singletonCImpl.storyBibleManagerProvider.get(), singletonCImpl.hybridStoryBibleRetrieverProvider.get(), singletonCImpl.provideUserPreferencesProvider.get());

          case 52: // com.galderen.ai.dnd.ai.RuleRetrievalService 
          // RuleRetrievalService's first get() may build VectorDatabaseService (34),
          // RuleEmbeddingService (35) and OnnxEmbeddingService (28).
          return (T) new RuleRetrievalService(singletonCImpl.provideVectorDatabaseServiceProvider.get());

          case 53: // com.galderen.ai.dnd.ai.FeedbackParser 
          // FeedbackParser comes from a no-argument module method and is shared by DndAiService
          // and DndChatHandler.
          return (T) AppModule_ProvideFeedbackParserFactory.provideFeedbackParser();

          case 54: // com.galderen.ai.dnd.service.CheckProcessor 
          // CheckProcessor depends on DiceService (55). DiceService, like CheckQueueManager (56),
          // comes from a no-argument module method.
          return (T) AppModule_ProvideCheckProcessorFactory.provideCheckProcessor(singletonCImpl.provideDiceServiceProvider.get());

          case 55: // com.galderen.ai.dnd.service.DiceService 
          return (T) AppModule_ProvideDiceServiceFactory.provideDiceService();

          case 56: // com.galderen.ai.dnd.service.CheckQueueManager 
          return (T) AppModule_ProvideCheckQueueManagerFactory.provideCheckQueueManager();

          case 57: // com.galderen.ai.dnd.narrative.NpcAvatarService 
          // NpcAvatarService uses the shared OkHttpClient directly rather than a Retrofit API.
          return (T) new NpcAvatarService(singletonCImpl.provideOkHttpClientProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 58: // com.galderen.ai.data.repository.VersionRepository 
          // VersionRepository wraps VersionApi (59), the same instance TokenValidationService
          // receives.
          return (T) new VersionRepository(singletonCImpl.provideVersionApiProvider.get());

          case 59: // com.galderen.ai.data.remote.api.VersionApi 
          return (T) NetworkModule_ProvideVersionApiFactory.provideVersionApi(singletonCImpl.provideAuthRetrofitProvider.get());

          case 60: // com.galderen.ai.data.repository.VrmFileRepository 
          return (T) new VrmFileRepository(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 61: // com.galderen.ai.data.repository.MembershipRepository 
          // MembershipRepository wraps the same MembershipApi that MainActivity,
          // DollDetailViewModel and LoginViewModel receive directly.
          return (T) new MembershipRepository(singletonCImpl.provideMembershipApiProvider.get());

          case 62: // com.galderen.ai.data.repository.NotificationRepository 
          return (T) new NotificationRepository(singletonCImpl.provideNotificationApiProvider.get());

          case 63: // com.galderen.ai.data.remote.api.NotificationApi 
          // NotificationApi is the last of the ten auth-Retrofit APIs. Building it first, if
          // nothing else has yet, also creates that Retrofit and the OkHttpClient.
          return (T) NetworkModule_ProvideNotificationApiFactory.provideNotificationApi(singletonCImpl.provideAuthRetrofitProvider.get());

          // Any id outside 0 to 63 throws AssertionError carrying the id.
          default: throw new AssertionError(id);
        }
      }
    }
  }
}
