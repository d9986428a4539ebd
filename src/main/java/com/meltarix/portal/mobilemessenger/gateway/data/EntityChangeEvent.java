package com.meltarix.portal.mobilemessenger.gateway.data;

import com.meltarix.portal.mobilemessenger.data.Chat;

/**
 * Event for an EventBus saying that entities of one class changed; ChatChangeEvent fixes that
 * class to Chat and shares one INSTANCE.
 */
public class EntityChangeEvent {
	
	public final Class entityClass;

	public EntityChangeEvent(Class entityClass) {
		this.entityClass = entityClass;
	}
	
	public static class ChatChangeEvent extends EntityChangeEvent {
		
		public static final ChatChangeEvent INSTANCE = new ChatChangeEvent();

		public ChatChangeEvent() {
			super(Chat.class);
		}
	}
}
