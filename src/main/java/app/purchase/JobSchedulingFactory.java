package app.purchase;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.NKgfnWLfMnYuTUCPPPMm1o2z2kmN;

public final class JobSchedulingFactory implements Factory<NKgfnWLfMnYuTUCPPPMm1o2z2kmN> {
  private final Provider<SchedulerConfig> provider;

  public JobSchedulingFactory(Provider<SchedulerConfig> provider) {
    this.provider = provider;
  }

  @Override
  public NKgfnWLfMnYuTUCPPPMm1o2z2kmN get() {
    // The provider is read on every call, so nothing is cached by this factory.
    return provideJobScheduler(provider.get());
  }

  public static JobSchedulingFactory create(Provider<SchedulerConfig> provider) {
    return new JobSchedulingFactory(provider);
  }

  /**
   * Static, so the scheduler can be built without a factory instance. A null result is rejected
   * here instead of being injected.
   */
  public static NKgfnWLfMnYuTUCPPPMm1o2z2kmN provideJobScheduler(SchedulerConfig config) {
    NKgfnWLfMnYuTUCPPPMm1o2z2kmN scheduler = SchedulingModule.jobScheduler(config);
    Checks.checkNonNull(scheduler, "Cannot return null from a non-@Nullable @Provides method");
    return scheduler;
  }
}
