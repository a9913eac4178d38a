/*
 * Runs published models on a handler thread of an LMAX Disruptor when the flag is on. The flag is
 * static so that static callers can check isDisruptorInvoke before they publish. start builds the
 * ring only when the flag is set, so publishEvent needs the flag on, because otherwise the
 * disruptor field is null. Each event runs under the caller's MDC copy.
 */
package com.lc.ibps.base.disruptor.engine;

import com.lc.ibps.base.disruptor.model.DisruptorModel;

import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import com.lmax.disruptor.dsl.Disruptor;
import com.lmax.disruptor.util.DaemonThreadFactory;

/**
 * Runs published models on its own thread when the setting security.disruptor.enable is on
 * (off by default).
 */
@Component
public class DisruptorEngine {

	private static final Logger LOGGER = LoggerFactory.getLogger(DisruptorEngine.class);

	private static volatile boolean disruptorInvoke;

	private Disruptor<AtomicReference<DisruptorModel<?>>> disruptor;

	@Value("${security.disruptor.enable:false}")
	public void setDisruptorInvoke(boolean enable) {
		disruptorInvoke = enable;
	}

	public static boolean isDisruptorInvoke() {
		return disruptorInvoke;
	}

	@PostConstruct
	public void start() {
		if (disruptorInvoke) {
			// The ring preallocates 1024 slots, each an empty AtomicReference, and the Disruptor
			// requires this size to be a power of two.
			disruptor = new Disruptor<>(AtomicReference::new, 1024, DaemonThreadFactory.INSTANCE);
			// getAndSet(null) takes the model out of its slot, so the ring keeps no reference to
			// it after the run.
			disruptor.handleEventsWith((event, sequence, endOfBatch) -> execute(event.getAndSet(null)));
			disruptor.start();
		}
	}

	@PreDestroy
	public void stop() {
		if (disruptor != null) {
			disruptor.shutdown();
		}
	}

	public void publishEvent(DisruptorModel<?> model) {
		disruptor.getRingBuffer().publishEvent((event, sequence, value) -> event.set(value), model);
	}

	private <T> void execute(DisruptorModel<T> model) {
		if (model.getContext() != null) {
			// The MDC is replaced with the caller's copy rather than merged, so log lines written
			// on the handler thread carry the request's context.
			MDC.setContextMap(model.getContext());
		}
		try {
			model.getExecution().apply(model.getExecutionInput());
		} catch (RuntimeException e) {
			LOGGER.error("Disruptor event failed: {}", e.getMessage(), e);
		} finally {
			// Clearing the MDC in finally keeps one event's context out of the next event on the
			// same handler thread.
			MDC.clear();
		}
	}
}
