/*
 * Converts the WebRTC media argument types, data-channel descriptors and their received-data
 * events to and from strings, using the fm.Serializer library for the object format itself. Each
 * type has a public serialize method and a public deserialize method, usually with array forms as
 * well. These hand the library a callback that either writes named keys into a dictionary or reads
 * one key/value pair into an instance. Blank instances come from the create* factories, and the
 * key/value callbacks then fill them in through setters. The LocalStart* argument types reuse the
 * shared BaseMediaArgs key handling, and the two enum types travel as lowercase words.
 */
package fm.icelink.webrtc;

import fm.DeserializeObjectCallback;
import fm.DeserializeObjectKeyValueCallback;
import fm.HashMapExtensions;
import fm.NullableBoolean;
import fm.NullableInteger;
import fm.NullableLong;
import fm.SerializeObjectCallback;

/**
 * Stateless holder of static converters, so no call order or shared data links the methods. The
 * key names written by each serialize callback must match the names read by the deserialize
 * callback for the same type, or the field silently fails to round-trip.
 */
class Serializer
{
	/**
	 * Factories that supply the empty instance each deserialize method fills in. Defaults from
	 * these constructors survive for any key that is absent or carries no value.
	 */
	static AudioCaptureInitializeArgs createAudioCaptureInitializeArgs() { return new AudioCaptureInitializeArgs(); }

	static AudioRenderInitializeArgs createAudioRenderInitializeArgs() { return new AudioRenderInitializeArgs(); }

	/**
	 * DataChannelInfo has no no-argument constructor, so an empty label is passed. The "label" key
	 * then overwrites it through setLabel when present.
	 */
	static DataChannelInfo createDataChannelInfo() { return new DataChannelInfo(""); }

	static DataChannelReceiveArgs createDataChannelReceiveArgs() { return new DataChannelReceiveArgs(); }

	static LocalStartArgs createLocalStartArgs() { return new LocalStartArgs(); }

	static LocalStartFailureArgs createLocalStartFailureArgs() { return new LocalStartFailureArgs(); }

	static LocalStartSuccessArgs createLocalStartSuccessArgs() { return new LocalStartSuccessArgs(); }

	/**
	 * The unordered flag starts false and both strings start empty. The label, subprotocol and
	 * identifier keys replace the strings only when they appear in the input.
	 */
	static ReliableDataChannel createReliableDataChannel() { return new ReliableDataChannel(false, "", ""); }

	static ReliableDataReceiveArgs createReliableDataReceiveArgs() { return new ReliableDataReceiveArgs(); }

	static VideoCaptureInitializeArgs createVideoCaptureInitializeArgs() { return new VideoCaptureInitializeArgs(); }

	static VideoRenderInitializeArgs createVideoRenderInitializeArgs() { return new VideoRenderInitializeArgs(); }

	/**
	 * Parses one serialized object into a new instance. It passes two callbacks to the library.
	 * The first creates the target object, and the second forwards each key and its
	 * still-serialized value to deserializeAudioCaptureInitializeArgsCallback. Most other
	 * deserialize methods in this class follow the same two-callback shape.
	 */
	public static AudioCaptureInitializeArgs deserializeAudioCaptureInitializeArgs(String serializedAudioCaptureInitializeArgs) throws Exception
	{
		// Create the object.
	AudioCaptureInitializeArgs audioCaptureInitializeArgs = fm.Serializer.deserializeObjectFast(serializedAudioCaptureInitializeArgs, new DeserializeObjectCallback<AudioCaptureInitializeArgs>()
				{
					public AudioCaptureInitializeArgs onDeserializeObject() throws Exception
					{
						return createAudioCaptureInitializeArgs();
					}
				},
				new DeserializeObjectKeyValueCallback<AudioCaptureInitializeArgs>()
				{
					// The instance t is the one returned by the factory callback above, so all
					// keys land on the same object.
					public void onDeserializeObjectKeyValue(AudioCaptureInitializeArgs t, String key, String serializedValue) throws Exception
					{
						deserializeAudioCaptureInitializeArgsCallback(t, key, serializedValue);
					}
				}
		);
		return audioCaptureInitializeArgs;
	}

	/**
	 * Keys are matched with key.equals, so the key must be non-null here; the switch-based
	 * callbacks guard with a null check instead. An unmatched key falls through every branch and
	 * is ignored.
	 */
	static void deserializeAudioCaptureInitializeArgsCallback(AudioCaptureInitializeArgs audioCaptureInitializeArgs, String key, String serializedValue)
	{
		// The device number is stored as the NullableInteger itself, so an empty value clears it.
		// Every other numeric or boolean key is applied only when getHasValue() is true, which
		// leaves the constructor default in place.
		if (key.equals("deviceNumber")) { audioCaptureInitializeArgs.setDeviceNumber(fm.Serializer.deserializeInteger(serializedValue)); } else
		if (key.equals("clockRate")) { NullableInteger nullable = fm.Serializer.deserializeInteger(serializedValue); if (nullable.getHasValue()) { audioCaptureInitializeArgs.setClockRate(nullable.getValue()); }} else
		if (key.equals("channels")) { NullableInteger nullable = fm.Serializer.deserializeInteger(serializedValue); if (nullable.getHasValue()) { audioCaptureInitializeArgs.setChannels(nullable.getValue()); }} else
		if (key.equals("video")) { NullableBoolean nullable = fm.Serializer.deserializeBoolean(serializedValue); if (nullable.getHasValue()) { audioCaptureInitializeArgs.setVideo(nullable.getValue()); }} else
		if (key.equals("videoDeviceNumber")) { audioCaptureInitializeArgs.setVideoDeviceNumber(fm.Serializer.deserializeInteger(serializedValue)); } else
		if (key.equals("videoWidth")) { NullableInteger nullable = fm.Serializer.deserializeInteger(serializedValue); if (nullable.getHasValue()) { audioCaptureInitializeArgs.setVideoWidth(nullable.getValue()); }} else
		if (key.equals("videoHeight")) { NullableInteger nullable = fm.Serializer.deserializeInteger(serializedValue); if (nullable.getHasValue()) { audioCaptureInitializeArgs.setVideoHeight(nullable.getValue()); }} else
		if (key.equals("videoFrameRate")) { NullableInteger nullable = fm.Serializer.deserializeInteger(serializedValue); if (nullable.getHasValue()) { audioCaptureInitializeArgs.setVideoFrameRate(nullable.getValue()); }} else
		if (key.equals("videoClockRate")) { NullableInteger nullable = fm.Serializer.deserializeInteger(serializedValue); if (nullable.getHasValue()) { audioCaptureInitializeArgs.setVideoClockRate(nullable.getValue()); }}
	}

	/**
	 * Same pattern as the audio-capture variant, but only clockRate and channels are read back.
	 */
	public static AudioRenderInitializeArgs deserializeAudioRenderInitializeArgs(String serializedAudioRenderInitializeArgs) throws Exception
	{
		// Create the object.
	AudioRenderInitializeArgs audioRenderInitializeArgs = fm.Serializer.deserializeObjectFast(serializedAudioRenderInitializeArgs, new DeserializeObjectCallback<AudioRenderInitializeArgs>()
				{
					public AudioRenderInitializeArgs onDeserializeObject() throws Exception
					{
						return createAudioRenderInitializeArgs();
					}
				},
				new DeserializeObjectKeyValueCallback<AudioRenderInitializeArgs>()
				{
					public void onDeserializeObjectKeyValue(AudioRenderInitializeArgs t, String key, String serializedValue) throws Exception
					{
						deserializeAudioRenderInitializeArgsCallback(t, key, serializedValue);
					}
				}
		);
		return audioRenderInitializeArgs;
	}

	static void deserializeAudioRenderInitializeArgsCallback(AudioRenderInitializeArgs audioRenderInitializeArgs, String key, String serializedValue)
	{
		// A null key skips the switch. A switch on a null String would throw NullPointerException.
		if (key != null)
		{
			switch (key)
			{
				// For example, input such as "clockRate":48000 yields setClockRate(48000). A value
				// that parses to an empty NullableInteger leaves the existing clock rate
				// unchanged.
				case "clockRate":
						NullableInteger $case1Value = fm.Serializer.deserializeInteger(serializedValue); if ($case1Value.getHasValue()) { audioRenderInitializeArgs.setClockRate($case1Value.getValue()); }
					break;
				case "channels":
						NullableInteger $case2Value = fm.Serializer.deserializeInteger(serializedValue); if ($case2Value.getHasValue()) { audioRenderInitializeArgs.setChannels($case2Value.getValue()); }
					break;
			}
		}
	}

	/**
	 * Shared key handler for the BaseMediaArgs fields. The LocalStart*, LocalStartSuccess* and
	 * LocalStartFailure* callbacks pass their instances here, so adding a base field needs only
	 * this one branch. Like the other if-chains, it calls key.equals and needs a non-null key.
	 */
	static void deserializeBaseMediaArgsCallback(BaseMediaArgs baseMediaArgs, String key, String serializedValue) throws Exception
	{
		// Booleans and sizes are set only when a value is present. The device numbers are assigned
		// as nullables, and the scale and source keys go through deserializeLayoutScale and
		// deserializeVideoSource, which map unknown words to defaults.
		if (key.equals("audio")) { NullableBoolean nullable = fm.Serializer.deserializeBoolean(serializedValue); if (nullable.getHasValue()) { baseMediaArgs.setAudio(nullable.getValue()); }} else
		if (key.equals("video")) { NullableBoolean nullable = fm.Serializer.deserializeBoolean(serializedValue); if (nullable.getHasValue()) { baseMediaArgs.setVideo(nullable.getValue()); }} else
		if (key.equals("videoWidth")) { NullableInteger nullable = fm.Serializer.deserializeInteger(serializedValue); if (nullable.getHasValue()) { baseMediaArgs.setVideoWidth(nullable.getValue()); }} else
		if (key.equals("videoHeight")) { NullableInteger nullable = fm.Serializer.deserializeInteger(serializedValue); if (nullable.getHasValue()) { baseMediaArgs.setVideoHeight(nullable.getValue()); }} else
		if (key.equals("videoFrameRate")) { NullableInteger nullable = fm.Serializer.deserializeInteger(serializedValue); if (nullable.getHasValue()) { baseMediaArgs.setVideoFrameRate(nullable.getValue()); }} else
		if (key.equals("audioDeviceNumber")) { baseMediaArgs.setAudioDeviceNumber(fm.Serializer.deserializeInteger(serializedValue)); } else
		if (key.equals("videoDeviceNumber")) { baseMediaArgs.setVideoDeviceNumber(fm.Serializer.deserializeInteger(serializedValue)); } else
		if (key.equals("defaultVideoScale")) { baseMediaArgs.setDefaultVideoScale(deserializeLayoutScale(serializedValue)); } else
		if (key.equals("defaultVideoPreviewScale")) { baseMediaArgs.setDefaultVideoPreviewScale(deserializeLayoutScale(serializedValue)); } else
		if (key.equals("defaultVideoSource")) { baseMediaArgs.setDefaultVideoSource(deserializeVideoSource(serializedValue)); }
	}

	/**
	 * Uses the library's deserializeObject rather than the Fast variant used for the media
	 * argument types. It is also called for the nested "channelInfo" value of
	 * DataChannelReceiveArgs.
	 */
	public static DataChannelInfo deserializeDataChannelInfo(String serializedDataChannelInfo) throws Exception
	{
		// Create the object.
	DataChannelInfo dataChannelInfo = fm.Serializer.deserializeObject(serializedDataChannelInfo, new DeserializeObjectCallback<DataChannelInfo>()
				{
					public DataChannelInfo onDeserializeObject() throws Exception
					{
						return createDataChannelInfo();
					}
				},
				new DeserializeObjectKeyValueCallback<DataChannelInfo>()
				{
					public void onDeserializeObjectKeyValue(DataChannelInfo t, String key, String serializedValue) throws Exception
					{
						deserializeDataChannelInfoCallback(t, key, serializedValue);
					}
				}
		);
		return dataChannelInfo;
	}

	/**
	 * Parses a serialized array whose elements are each built by the same factory and key callback
	 * as the single-object method.
	 */
	public static DataChannelInfo[] deserializeDataChannelInfoArray(String serializedDataChannelInfoArray) throws Exception
	{
	java.util.ArrayList<DataChannelInfo> dataChannelInfoList = fm.Serializer.deserializeObjectArray(serializedDataChannelInfoArray, new DeserializeObjectCallback<DataChannelInfo>()
				{
					public DataChannelInfo onDeserializeObject() throws Exception
					{
						return createDataChannelInfo();
					}
				},
				new DeserializeObjectKeyValueCallback<DataChannelInfo>()
				{
					public void onDeserializeObjectKeyValue(DataChannelInfo t, String key, String serializedValue) throws Exception
					{
						deserializeDataChannelInfoCallback(t, key, serializedValue);
					}
				}
		);
	// A null list from the library gives a null array rather than an empty one. Otherwise toArray
	// sizes a new array to fit the list.
	DataChannelInfo[] dataChannelInfoArray = dataChannelInfoList == null ? null : dataChannelInfoList.toArray(new DataChannelInfo[0]);
		return dataChannelInfoArray;
	}

	static void deserializeDataChannelInfoCallback(DataChannelInfo dataChannelInfo, String key, String serializedValue) throws Exception
	{
		if (key != null)
		{
			switch (key)
			{
				case "label":
						dataChannelInfo.setLabel(fm.Serializer.deserializeString(serializedValue));
					break;
				// The wire key "ssrc" maps to the synchronization source, read as a long. An empty
				// value keeps the prior value.
				case "ssrc":
						NullableLong $case1Value = fm.Serializer.deserializeLong(serializedValue); if ($case1Value.getHasValue()) { dataChannelInfo.setSynchronizationSource($case1Value.getValue()); }
					break;
				case "cname":
						dataChannelInfo.setCname(fm.Serializer.deserializeString(serializedValue));
					break;
			}
		}
	}

	/**
	 * Reads the receive event, whose channelInfo value is itself a complete serialized
	 * DataChannelInfo object.
	 */
	public static DataChannelReceiveArgs deserializeDataChannelReceiveArgs(String serializedDataChannelReceiveArgs) throws Exception
	{
		// Create the object.
	DataChannelReceiveArgs dataChannelReceiveArgs = fm.Serializer.deserializeObject(serializedDataChannelReceiveArgs, new DeserializeObjectCallback<DataChannelReceiveArgs>()
				{
					public DataChannelReceiveArgs onDeserializeObject() throws Exception
					{
						return createDataChannelReceiveArgs();
					}
				},
				new DeserializeObjectKeyValueCallback<DataChannelReceiveArgs>()
				{
					public void onDeserializeObjectKeyValue(DataChannelReceiveArgs t, String key, String serializedValue) throws Exception
					{
						deserializeDataChannelReceiveArgsCallback(t, key, serializedValue);
					}
				}
		);
		return dataChannelReceiveArgs;
	}

	static void deserializeDataChannelReceiveArgsCallback(DataChannelReceiveArgs dataChannelReceiveArgs, String key, String serializedValue) throws Exception
	{
		if (key != null)
		{
			switch (key)
			{
				// The value is passed whole to deserializeDataChannelInfo, so the nested object is
				// parsed recursively with its own callbacks.
				case "channelInfo":
						dataChannelReceiveArgs.setChannelInfo(deserializeDataChannelInfo(serializedValue));
					break;
				case "data":
						dataChannelReceiveArgs.setData(fm.Serializer.deserializeString(serializedValue));
					break;
			}
		}
	}

	/**
	 * Converts a serialized string to a LayoutScale enum value. The helper returns the string, and
	 * the chain of equals checks picks the matching constant.
	 */
	public static LayoutScale deserializeLayoutScale(String serializedLayoutScale) throws Exception
	{
	String layoutScaleString = fm.Serializer.deserializeString(serializedLayoutScale);
	// Any unmatched text falls back to Contain. For example, "cover" gives Cover, while "fill"
	// gives Contain. The comparison is case-sensitive, so "Cover" also gives Contain.
	LayoutScale layoutScale = layoutScaleString.equals("contain") ? LayoutScale.Contain : layoutScaleString.equals("cover") ? LayoutScale.Cover : layoutScaleString.equals("stretch") ? LayoutScale.Stretch : LayoutScale.Contain;
		return layoutScale;
	}

	/**
	 * Fills a LocalStartArgs using only the base media keys.
	 */
	public static LocalStartArgs deserializeLocalStartArgs(String serializedLocalStartArgs) throws Exception
	{
		// Create the object.
	LocalStartArgs localStartArgs = fm.Serializer.deserializeObjectFast(serializedLocalStartArgs, new DeserializeObjectCallback<LocalStartArgs>()
				{
					public LocalStartArgs onDeserializeObject() throws Exception
					{
						return createLocalStartArgs();
					}
				},
				new DeserializeObjectKeyValueCallback<LocalStartArgs>()
				{
					public void onDeserializeObjectKeyValue(LocalStartArgs t, String key, String serializedValue) throws Exception
					{
						deserializeLocalStartArgsCallback(t, key, serializedValue);
					}
				}
		);
		return localStartArgs;
	}

	/**
	 * All LocalStartArgs keys come from BaseMediaArgs.
	 */
	static void deserializeLocalStartArgsCallback(LocalStartArgs localStartArgs, String key, String serializedValue) throws Exception
	{
		deserializeBaseMediaArgsCallback(localStartArgs, key, serializedValue);
	}

	public static LocalStartFailureArgs deserializeLocalStartFailureArgs(String serializedLocalStartFailureArgs) throws Exception
	{
		// Create the object.
	LocalStartFailureArgs localStartFailureArgs = fm.Serializer.deserializeObjectFast(serializedLocalStartFailureArgs, new DeserializeObjectCallback<LocalStartFailureArgs>()
				{
					public LocalStartFailureArgs onDeserializeObject() throws Exception
					{
						return createLocalStartFailureArgs();
					}
				},
				new DeserializeObjectKeyValueCallback<LocalStartFailureArgs>()
				{
					public void onDeserializeObjectKeyValue(LocalStartFailureArgs t, String key, String serializedValue) throws Exception
					{
						deserializeLocalStartFailureArgsCallback(t, key, serializedValue);
					}
				}
		);
		return localStartFailureArgs;
	}

	/**
	 * This method has no null guard, and a Java switch on a null String throws
	 * NullPointerException, so the key must be non-null.
	 */
	static void deserializeLocalStartFailureArgsCallback(LocalStartFailureArgs localStartFailureArgs, String key, String serializedValue) throws Exception
	{
		switch (key)
		{
			// Only the message is carried. The rebuilt failure is a plain Exception, so the
			// original exception type and stack trace are not restored.
			case "exceptionMessage":
					localStartFailureArgs.setException(new Exception(fm.Serializer.deserializeString(serializedValue)));
				break;
			// Every other key is treated as a base media field, and unknown keys end up ignored
			// there.
			default:
					deserializeBaseMediaArgsCallback(localStartFailureArgs, key, serializedValue);
				break;
		}
	}

	/**
	 * Fills a LocalStartSuccessArgs using only the base media keys.
	 */
	public static LocalStartSuccessArgs deserializeLocalStartSuccessArgs(String serializedLocalStartSuccessArgs) throws Exception
	{
		// Create the object.
	LocalStartSuccessArgs localStartSuccessArgs = fm.Serializer.deserializeObjectFast(serializedLocalStartSuccessArgs, new DeserializeObjectCallback<LocalStartSuccessArgs>()
				{
					public LocalStartSuccessArgs onDeserializeObject() throws Exception
					{
						return createLocalStartSuccessArgs();
					}
				},
				new DeserializeObjectKeyValueCallback<LocalStartSuccessArgs>()
				{
					public void onDeserializeObjectKeyValue(LocalStartSuccessArgs t, String key, String serializedValue) throws Exception
					{
						deserializeLocalStartSuccessArgsCallback(t, key, serializedValue);
					}
				}
		);
		return localStartSuccessArgs;
	}

	static void deserializeLocalStartSuccessArgsCallback(LocalStartSuccessArgs localStartSuccessArgs, String key, String serializedValue) throws Exception
	{
		deserializeBaseMediaArgsCallback(localStartSuccessArgs, key, serializedValue);
	}

	/**
	 * Parses a single ReliableDataChannel. It is also used for the nested "channel" value of
	 * ReliableDataReceiveArgs.
	 */
	public static ReliableDataChannel deserializeReliableDataChannel(String serializedReliableDataChannel) throws Exception
	{
		// Create the object.
	ReliableDataChannel reliableDataChannel = fm.Serializer.deserializeObject(serializedReliableDataChannel, new DeserializeObjectCallback<ReliableDataChannel>()
				{
					public ReliableDataChannel onDeserializeObject() throws Exception
					{
						return createReliableDataChannel();
					}
				},
				new DeserializeObjectKeyValueCallback<ReliableDataChannel>()
				{
					public void onDeserializeObjectKeyValue(ReliableDataChannel t, String key, String serializedValue) throws Exception
					{
						deserializeReliableDataChannelCallback(t, key, serializedValue);
					}
				}
		);
		return reliableDataChannel;
	}

	/**
	 * Array form of the reliable channel parser, with the same per-element factory and key
	 * handler.
	 */
	public static ReliableDataChannel[] deserializeReliableDataChannelArray(String serializedReliableDataChannelArray) throws Exception
	{
	java.util.ArrayList<ReliableDataChannel> reliableDataChannelList = fm.Serializer.deserializeObjectArray(serializedReliableDataChannelArray, new DeserializeObjectCallback<ReliableDataChannel>()
				{
					public ReliableDataChannel onDeserializeObject() throws Exception
					{
						return createReliableDataChannel();
					}
				},
				new DeserializeObjectKeyValueCallback<ReliableDataChannel>()
				{
					public void onDeserializeObjectKeyValue(ReliableDataChannel t, String key, String serializedValue) throws Exception
					{
						deserializeReliableDataChannelCallback(t, key, serializedValue);
					}
				}
		);
	// A null list gives a null array, matching the DataChannelInfo array method.
	ReliableDataChannel[] reliableDataChannelArray = reliableDataChannelList == null ? null : reliableDataChannelList.toArray(new ReliableDataChannel[0]);
		return reliableDataChannelArray;
	}

	/**
	 * Strings are assigned as returned by the library. The flag is applied only when it has a
	 * value. Unrecognized and null keys are ignored.
	 */
	static void deserializeReliableDataChannelCallback(ReliableDataChannel reliableDataChannel, String key, String serializedValue) throws Exception
	{
		if (key != null)
		{
			switch (key)
			{
				case "label":
						reliableDataChannel.setLabel(fm.Serializer.deserializeString(serializedValue));
					break;
				case "subprotocol":
						reliableDataChannel.setSubprotocol(fm.Serializer.deserializeString(serializedValue));
					break;
				case "identifier":
						reliableDataChannel.setIdentifier(fm.Serializer.deserializeString(serializedValue));
					break;
				// With an empty value, the channel keeps the false it was created with.
				case "unordered":
						NullableBoolean $case1Value = fm.Serializer.deserializeBoolean(serializedValue); if ($case1Value.getHasValue()) { reliableDataChannel.setUnordered($case1Value.getValue()); }
					break;
			}
		}
	}

	public static ReliableDataReceiveArgs deserializeReliableDataReceiveArgs(String serializedReliableDataReceiveArgs) throws Exception
	{
		// Create the object.
	ReliableDataReceiveArgs reliableDataReceiveArgs = fm.Serializer.deserializeObject(serializedReliableDataReceiveArgs, new DeserializeObjectCallback<ReliableDataReceiveArgs>()
				{
					public ReliableDataReceiveArgs onDeserializeObject() throws Exception
					{
						return createReliableDataReceiveArgs();
					}
				},
				new DeserializeObjectKeyValueCallback<ReliableDataReceiveArgs>()
				{
					public void onDeserializeObjectKeyValue(ReliableDataReceiveArgs t, String key, String serializedValue) throws Exception
					{
						deserializeReliableDataReceiveArgsCallback(t, key, serializedValue);
					}
				}
		);
		return reliableDataReceiveArgs;
	}

	/**
	 * The key "dataString" carries text, and "dataBytes" carries binary data. Either may be
	 * absent, because the serializer writes each one only when it is non-null.
	 */
	static void deserializeReliableDataReceiveArgsCallback(ReliableDataReceiveArgs reliableDataReceiveArgs, String key, String serializedValue) throws Exception
	{
		if (key != null)
		{
			switch (key)
			{
				// The nested value is a full serialized ReliableDataChannel string, parsed
				// recursively.
				case "channel":
						reliableDataReceiveArgs.setChannel(deserializeReliableDataChannel(serializedValue));
					break;
				case "dataString":
						reliableDataReceiveArgs.setDataString(fm.Serializer.deserializeString(serializedValue));
					break;
				// The bytes travel as a base64 string. This reverses the base64Encode applied in
				// serializeReliableDataReceiveArgsCallback.
				case "dataBytes":
						reliableDataReceiveArgs.setDataBytes(fm.Crypto.base64Decode(fm.Serializer.deserializeString(serializedValue)));
					break;
			}
		}
	}

	public static VideoCaptureInitializeArgs deserializeVideoCaptureInitializeArgs(String serializedVideoCaptureInitializeArgs) throws Exception
	{
		// Create the object.
	VideoCaptureInitializeArgs videoCaptureInitializeArgs = fm.Serializer.deserializeObjectFast(serializedVideoCaptureInitializeArgs, new DeserializeObjectCallback<VideoCaptureInitializeArgs>()
				{
					public VideoCaptureInitializeArgs onDeserializeObject() throws Exception
					{
						return createVideoCaptureInitializeArgs();
					}
				},
				new DeserializeObjectKeyValueCallback<VideoCaptureInitializeArgs>()
				{
					public void onDeserializeObjectKeyValue(VideoCaptureInitializeArgs t, String key, String serializedValue) throws Exception
					{
						deserializeVideoCaptureInitializeArgsCallback(t, key, serializedValue);
					}
				}
		);
		return videoCaptureInitializeArgs;
	}

	/**
	 * Mirror of the audio-capture callback with the audio and video roles swapped. It uses
	 * key.equals, so the key must be non-null, and unmatched keys are ignored.
	 */
	static void deserializeVideoCaptureInitializeArgsCallback(VideoCaptureInitializeArgs videoCaptureInitializeArgs, String key, String serializedValue)
	{
		// The device number is stored as a nullable as-is. The remaining numeric and boolean keys
		// are applied only when they carry a value.
		if (key.equals("deviceNumber")) { videoCaptureInitializeArgs.setDeviceNumber(fm.Serializer.deserializeInteger(serializedValue)); } else
		if (key.equals("width")) { NullableInteger nullable = fm.Serializer.deserializeInteger(serializedValue); if (nullable.getHasValue()) { videoCaptureInitializeArgs.setWidth(nullable.getValue()); }} else
		if (key.equals("height")) { NullableInteger nullable = fm.Serializer.deserializeInteger(serializedValue); if (nullable.getHasValue()) { videoCaptureInitializeArgs.setHeight(nullable.getValue()); }} else
		if (key.equals("frameRate")) { NullableInteger nullable = fm.Serializer.deserializeInteger(serializedValue); if (nullable.getHasValue()) { videoCaptureInitializeArgs.setFrameRate(nullable.getValue()); }} else
		if (key.equals("clockRate")) { NullableInteger nullable = fm.Serializer.deserializeInteger(serializedValue); if (nullable.getHasValue()) { videoCaptureInitializeArgs.setClockRate(nullable.getValue()); }} else
		if (key.equals("audio")) { NullableBoolean nullable = fm.Serializer.deserializeBoolean(serializedValue); if (nullable.getHasValue()) { videoCaptureInitializeArgs.setAudio(nullable.getValue()); }} else
		if (key.equals("audioDeviceNumber")) { videoCaptureInitializeArgs.setAudioDeviceNumber(fm.Serializer.deserializeInteger(serializedValue)); } else
		if (key.equals("audioChannels")) { NullableInteger nullable = fm.Serializer.deserializeInteger(serializedValue); if (nullable.getHasValue()) { videoCaptureInitializeArgs.setAudioChannels(nullable.getValue()); }} else
		if (key.equals("audioClockRate")) { NullableInteger nullable = fm.Serializer.deserializeInteger(serializedValue); if (nullable.getHasValue()) { videoCaptureInitializeArgs.setAudioClockRate(nullable.getValue()); }}
	}

	public static VideoRenderInitializeArgs deserializeVideoRenderInitializeArgs(String serializedVideoRenderInitializeArgs) throws Exception
	{
		// Create the object.
	VideoRenderInitializeArgs videoRenderInitializeArgs = fm.Serializer.deserializeObjectFast(serializedVideoRenderInitializeArgs, new DeserializeObjectCallback<VideoRenderInitializeArgs>()
				{
					public VideoRenderInitializeArgs onDeserializeObject() throws Exception
					{
						return createVideoRenderInitializeArgs();
					}
				},
				new DeserializeObjectKeyValueCallback<VideoRenderInitializeArgs>()
				{
					public void onDeserializeObjectKeyValue(VideoRenderInitializeArgs t, String key, String serializedValue) throws Exception
					{
						deserializeVideoRenderInitializeArgsCallback(t, key, serializedValue);
					}
				}
		);
		return videoRenderInitializeArgs;
	}

	/**
	 * Only clockRate is recognized, and all other keys, including null, are skipped.
	 */
	static void deserializeVideoRenderInitializeArgsCallback(VideoRenderInitializeArgs videoRenderInitializeArgs, String key, String serializedValue)
	{
		if (key != null)
		{
			switch (key)
			{
				case "clockRate":
						NullableInteger $case1Value = fm.Serializer.deserializeInteger(serializedValue); if ($case1Value.getHasValue()) { videoRenderInitializeArgs.setClockRate($case1Value.getValue()); }
					break;
			}
		}
	}

	/**
	 * Converts a serialized string to a VideoSource. The string is compared against the lowercase
	 * names written by serializeVideoSource.
	 */
	public static VideoSource deserializeVideoSource(String serializedVideoSource) throws Exception
	{
	String videoSourceString = fm.Serializer.deserializeString(serializedVideoSource);
	// Anything other than "camera" or "screen" yields Camera. For example, "window" becomes
	// Camera.
	VideoSource videoSource = videoSourceString.equals("camera") ? VideoSource.Camera : videoSourceString.equals("screen") ? VideoSource.Screen : VideoSource.Camera;
		return videoSource;
	}

	/**
	 * Builds the string form by letting the library supply a dictionary, which
	 * serializeAudioCaptureInitializeArgsCallback fills with key to serialized-value pairs.
	 */
	public static String serializeAudioCaptureInitializeArgs(AudioCaptureInitializeArgs audioCaptureInitializeArgs)
	{
		// Serialize the object.
	String serializedAudioCaptureInitializeArgs = fm.Serializer.serializeObjectFast(audioCaptureInitializeArgs, new SerializeObjectCallback<AudioCaptureInitializeArgs>()
				{
					public void onSerializeObject(AudioCaptureInitializeArgs t, java.util.HashMap<String, String> dictionary)
					{
						serializeAudioCaptureInitializeArgsCallback(t, dictionary);
					}
				}
		);
		return serializedAudioCaptureInitializeArgs;
	}

	/**
	 * Each value is serialized on its own before being stored, so the dictionary holds
	 * already-encoded values under plain keys.
	 */
	static void serializeAudioCaptureInitializeArgsCallback(AudioCaptureInitializeArgs audioCaptureInitializeArgs, java.util.HashMap<String, String> dictionary)
	{
			// The device numbers are written only when set, so an unset device number is simply
			// absent and keeps its default when read back.
			if (audioCaptureInitializeArgs.getDeviceNumber().getHasValue()) { HashMapExtensions.getItem(dictionary).put("deviceNumber", fm.Serializer.serializeInteger(new NullableInteger(audioCaptureInitializeArgs.getDeviceNumber().getValue()))); }
			// The rate, size and flag fields are always emitted, wrapped in a NullableInteger or
			// NullableBoolean because the library serializes nullable types.
			HashMapExtensions.getItem(dictionary).put("clockRate", fm.Serializer.serializeInteger(new NullableInteger(audioCaptureInitializeArgs.getClockRate())));
			HashMapExtensions.getItem(dictionary).put("channels", fm.Serializer.serializeInteger(new NullableInteger(audioCaptureInitializeArgs.getChannels())));
			HashMapExtensions.getItem(dictionary).put("video", fm.Serializer.serializeBoolean(new NullableBoolean(audioCaptureInitializeArgs.getVideo())));
			if (audioCaptureInitializeArgs.getVideoDeviceNumber().getHasValue()) { HashMapExtensions.getItem(dictionary).put("videoDeviceNumber", fm.Serializer.serializeInteger(new NullableInteger(audioCaptureInitializeArgs.getVideoDeviceNumber().getValue()))); }
			HashMapExtensions.getItem(dictionary).put("videoWidth", fm.Serializer.serializeInteger(new NullableInteger(audioCaptureInitializeArgs.getVideoWidth())));
			HashMapExtensions.getItem(dictionary).put("videoHeight", fm.Serializer.serializeInteger(new NullableInteger(audioCaptureInitializeArgs.getVideoHeight())));
			HashMapExtensions.getItem(dictionary).put("videoFrameRate", fm.Serializer.serializeInteger(new NullableInteger(audioCaptureInitializeArgs.getVideoFrameRate())));
			HashMapExtensions.getItem(dictionary).put("videoClockRate", fm.Serializer.serializeInteger(new NullableInteger(audioCaptureInitializeArgs.getVideoClockRate())));
	}

	public static String serializeAudioRenderInitializeArgs(AudioRenderInitializeArgs audioRenderInitializeArgs)
	{
		// Serialize the object.
	String serializedAudioRenderInitializeArgs = fm.Serializer.serializeObjectFast(audioRenderInitializeArgs, new SerializeObjectCallback<AudioRenderInitializeArgs>()
				{
					public void onSerializeObject(AudioRenderInitializeArgs t, java.util.HashMap<String, String> dictionary)
					{
						serializeAudioRenderInitializeArgsCallback(t, dictionary);
					}
				}
		);
		return serializedAudioRenderInitializeArgs;
	}

	/**
	 * Writes exactly the two keys read by deserializeAudioRenderInitializeArgsCallback.
	 */
	static void serializeAudioRenderInitializeArgsCallback(AudioRenderInitializeArgs audioRenderInitializeArgs, java.util.HashMap<String, String> dictionary)
	{
			HashMapExtensions.getItem(dictionary).put("clockRate", fm.Serializer.serializeInteger(new NullableInteger(audioRenderInitializeArgs.getClockRate())));
			HashMapExtensions.getItem(dictionary).put("channels", fm.Serializer.serializeInteger(new NullableInteger(audioRenderInitializeArgs.getChannels())));
	}

	/**
	 * Shared writer for the BaseMediaArgs fields, called by the LocalStart* serialize callbacks
	 * before any fields of their own.
	 */
	static void serializeBaseMediaArgsCallback(BaseMediaArgs baseMediaArgs, java.util.HashMap<String, String> dictionary)
	{
			HashMapExtensions.getItem(dictionary).put("audio", fm.Serializer.serializeBoolean(new NullableBoolean(baseMediaArgs.getAudio())));
			HashMapExtensions.getItem(dictionary).put("video", fm.Serializer.serializeBoolean(new NullableBoolean(baseMediaArgs.getVideo())));
			HashMapExtensions.getItem(dictionary).put("videoWidth", fm.Serializer.serializeInteger(new NullableInteger(baseMediaArgs.getVideoWidth())));
			HashMapExtensions.getItem(dictionary).put("videoHeight", fm.Serializer.serializeInteger(new NullableInteger(baseMediaArgs.getVideoHeight())));
			HashMapExtensions.getItem(dictionary).put("videoFrameRate", fm.Serializer.serializeInteger(new NullableInteger(baseMediaArgs.getVideoFrameRate())));
			// The enum fields go through serializeLayoutScale and serializeVideoSource, so they
			// appear as lowercase words such as "contain" or "camera".
			HashMapExtensions.getItem(dictionary).put("defaultVideoScale", serializeLayoutScale(baseMediaArgs.getDefaultVideoScale()));
			HashMapExtensions.getItem(dictionary).put("defaultVideoPreviewScale", serializeLayoutScale(baseMediaArgs.getDefaultVideoPreviewScale()));
			HashMapExtensions.getItem(dictionary).put("defaultVideoSource", serializeVideoSource(baseMediaArgs.getDefaultVideoSource()));
			// These nullables are passed straight to serializeInteger and are written only when
			// present. The audio-capture and video-capture writers instead rewrap the value first.
			if (baseMediaArgs.getAudioDeviceNumber().getHasValue()) { HashMapExtensions.getItem(dictionary).put("audioDeviceNumber", fm.Serializer.serializeInteger(baseMediaArgs.getAudioDeviceNumber())); }
			if (baseMediaArgs.getVideoDeviceNumber().getHasValue()) { HashMapExtensions.getItem(dictionary).put("videoDeviceNumber", fm.Serializer.serializeInteger(baseMediaArgs.getVideoDeviceNumber())); }
	}

	/**
	 * Uses serializeObject, matching the non-Fast deserializeDataChannelInfo.
	 * serializeDataChannelReceiveArgsCallback also calls it for the nested channelInfo value.
	 */
	public static String serializeDataChannelInfo(DataChannelInfo dataChannelInfo)
	{
		// Serialize the object.
	String serializedDataChannelInfo = fm.Serializer.serializeObject(dataChannelInfo, new SerializeObjectCallback<DataChannelInfo>()
				{
					public void onSerializeObject(DataChannelInfo t, java.util.HashMap<String, String> dictionary)
					{
						serializeDataChannelInfoCallback(t, dictionary);
					}
				}
		);
		return serializedDataChannelInfo;
	}

	/**
	 * Serializes each array element with the same per-object callback.
	 */
	public static String serializeDataChannelInfoArray(DataChannelInfo[] dataChannelInfoArray)
	{
		// Serialize the array.
	String serializedDataChannelInfoArray = fm.Serializer.serializeObjectArray(dataChannelInfoArray, new SerializeObjectCallback<DataChannelInfo>()
				{
					public void onSerializeObject(DataChannelInfo t, java.util.HashMap<String, String> dictionary)
					{
						serializeDataChannelInfoCallback(t, dictionary);
					}
				}
		);
		return serializedDataChannelInfoArray;
	}

	/**
	 * A null label or cname is left out, while the synchronization source is always written under
	 * "ssrc".
	 */
	static void serializeDataChannelInfoCallback(DataChannelInfo dataChannelInfo, java.util.HashMap<String, String> dictionary)
	{
			if (dataChannelInfo.getLabel() != null) { HashMapExtensions.getItem(dictionary).put("label", fm.Serializer.serializeString(dataChannelInfo.getLabel())); }
			// The long is wrapped in NullableLong, so this key is present even when the value is
			// zero.
			HashMapExtensions.getItem(dictionary).put("ssrc", fm.Serializer.serializeLong(new NullableLong(dataChannelInfo.getSynchronizationSource())));
			if (dataChannelInfo.getCname() != null) { HashMapExtensions.getItem(dictionary).put("cname", fm.Serializer.serializeString(dataChannelInfo.getCname())); }
	}

	public static String serializeDataChannelReceiveArgs(DataChannelReceiveArgs dataChannelReceiveArgs)
	{
		// Serialize the object.
	String serializedDataChannelReceiveArgs = fm.Serializer.serializeObject(dataChannelReceiveArgs, new SerializeObjectCallback<DataChannelReceiveArgs>()
				{
					public void onSerializeObject(DataChannelReceiveArgs t, java.util.HashMap<String, String> dictionary)
					{
						serializeDataChannelReceiveArgsCallback(t, dictionary);
					}
				}
		);
		return serializedDataChannelReceiveArgs;
	}

	/**
	 * Each member is written only when non-null. A missing channelInfo therefore stays unset after
	 * a round trip.
	 */
	static void serializeDataChannelReceiveArgsCallback(DataChannelReceiveArgs dataChannelReceiveArgs, java.util.HashMap<String, String> dictionary)
	{
			// The nested channel info is serialized to a complete string and stored as the value.
			// The reader parses it recursively.
			if (dataChannelReceiveArgs.getChannelInfo() != null) { HashMapExtensions.getItem(dictionary).put("channelInfo", serializeDataChannelInfo(dataChannelReceiveArgs.getChannelInfo())); }
			if (dataChannelReceiveArgs.getData() != null) { HashMapExtensions.getItem(dictionary).put("data", fm.Serializer.serializeString(dataChannelReceiveArgs.getData())); }
	}

	/**
	 * Converts a LayoutScale to its lowercase word, the inverse of deserializeLayoutScale.
	 */
	public static String serializeLayoutScale(LayoutScale layoutScale)
	{
		// Serialize the value.
	String layoutScaleString = null;
		if (layoutScale == LayoutScale.Contain) { layoutScaleString = "contain"; }
		else if (layoutScale == LayoutScale.Cover) { layoutScaleString = "cover"; }
		else if (layoutScale == LayoutScale.Stretch) { layoutScaleString = "stretch"; }
	// A null or unmatched scale leaves the string null, and that null is what gets passed to
	// serializeString.
	String serializedLayoutScale = fm.Serializer.serializeString(layoutScaleString);
		return serializedLayoutScale;
	}

	public static String serializeLocalStartArgs(LocalStartArgs localStartArgs)
	{
		// Serialize the object.
	String serializedLocalStartArgs = fm.Serializer.serializeObjectFast(localStartArgs, new SerializeObjectCallback<LocalStartArgs>()
				{
					public void onSerializeObject(LocalStartArgs t, java.util.HashMap<String, String> dictionary)
					{
						serializeLocalStartArgsCallback(t, dictionary);
					}
				}
		);
		return serializedLocalStartArgs;
	}

	/**
	 * LocalStartArgs adds no keys of its own beyond the base media fields.
	 */
	static void serializeLocalStartArgsCallback(LocalStartArgs localStartArgs, java.util.HashMap<String, String> dictionary)
	{
			serializeBaseMediaArgsCallback(localStartArgs, dictionary);
	}

	public static String serializeLocalStartFailureArgs(LocalStartFailureArgs localStartFailureArgs)
	{
		// Serialize the object.
	String serializedLocalStartFailureArgs = fm.Serializer.serializeObjectFast(localStartFailureArgs, new SerializeObjectCallback<LocalStartFailureArgs>()
				{
					public void onSerializeObject(LocalStartFailureArgs t, java.util.HashMap<String, String> dictionary)
					{
						serializeLocalStartFailureArgsCallback(t, dictionary);
					}
				}
		);
		return serializedLocalStartFailureArgs;
	}

	/**
	 * The base media keys are written first, then the failure message. The names do not collide,
	 * so neither write overwrites the other.
	 */
	static void serializeLocalStartFailureArgsCallback(LocalStartFailureArgs localStartFailureArgs, java.util.HashMap<String, String> dictionary)
	{
			serializeBaseMediaArgsCallback(localStartFailureArgs, dictionary);
			// Only the exception's message is stored. On read, it becomes a new plain Exception.
			if (localStartFailureArgs.getException() != null) { HashMapExtensions.getItem(dictionary).put("exceptionMessage", fm.Serializer.serializeString(localStartFailureArgs.getException().getMessage())); }
	}

	public static String serializeLocalStartSuccessArgs(LocalStartSuccessArgs localStartSuccessArgs)
	{
		// Serialize the object.
	String serializedLocalStartSuccessArgs = fm.Serializer.serializeObjectFast(localStartSuccessArgs, new SerializeObjectCallback<LocalStartSuccessArgs>()
				{
					public void onSerializeObject(LocalStartSuccessArgs t, java.util.HashMap<String, String> dictionary)
					{
						serializeLocalStartSuccessArgsCallback(t, dictionary);
					}
				}
		);
		return serializedLocalStartSuccessArgs;
	}

	static void serializeLocalStartSuccessArgsCallback(LocalStartSuccessArgs localStartSuccessArgs, java.util.HashMap<String, String> dictionary)
	{
			serializeBaseMediaArgsCallback(localStartSuccessArgs, dictionary);
	}

	/**
	 * Public no-argument constructor. Every member is static, so an instance holds no state.
	 */
	public Serializer() { }

	public static String serializeReliableDataChannel(ReliableDataChannel reliableDataChannel)
	{
		// Serialize the object.
	String serializedReliableDataChannel = fm.Serializer.serializeObject(reliableDataChannel, new SerializeObjectCallback<ReliableDataChannel>()
				{
					public void onSerializeObject(ReliableDataChannel t, java.util.HashMap<String, String> dictionary)
					{
						serializeReliableDataChannelCallback(t, dictionary);
					}
				}
		);
		return serializedReliableDataChannel;
	}

	public static String serializeReliableDataChannelArray(ReliableDataChannel[] reliableDataChannelArray)
	{
		// Serialize the array.
	String serializedReliableDataChannelArray = fm.Serializer.serializeObjectArray(reliableDataChannelArray, new SerializeObjectCallback<ReliableDataChannel>()
				{
					public void onSerializeObject(ReliableDataChannel t, java.util.HashMap<String, String> dictionary)
					{
						serializeReliableDataChannelCallback(t, dictionary);
					}
				}
		);
		return serializedReliableDataChannelArray;
	}

	/**
	 * The three strings are written only when non-null, and the unordered flag always is.
	 */
	static void serializeReliableDataChannelCallback(ReliableDataChannel reliableDataChannel, java.util.HashMap<String, String> dictionary)
	{
			if (reliableDataChannel.getLabel() != null) { HashMapExtensions.getItem(dictionary).put("label", fm.Serializer.serializeString(reliableDataChannel.getLabel())); }
			if (reliableDataChannel.getSubprotocol() != null) { HashMapExtensions.getItem(dictionary).put("subprotocol", fm.Serializer.serializeString(reliableDataChannel.getSubprotocol())); }
			if (reliableDataChannel.getIdentifier() != null) { HashMapExtensions.getItem(dictionary).put("identifier", fm.Serializer.serializeString(reliableDataChannel.getIdentifier())); }
			// The flag is always present, so the reader always takes its value rather than keeping
			// the false default.
			HashMapExtensions.getItem(dictionary).put("unordered", fm.Serializer.serializeBoolean(new NullableBoolean(reliableDataChannel.getUnordered())));
	}

	public static String serializeReliableDataReceiveArgs(ReliableDataReceiveArgs reliableDataReceiveArgs)
	{
		// Serialize the object.
	String serializedReliableDataReceiveArgs = fm.Serializer.serializeObject(reliableDataReceiveArgs, new SerializeObjectCallback<ReliableDataReceiveArgs>()
				{
					public void onSerializeObject(ReliableDataReceiveArgs t, java.util.HashMap<String, String> dictionary)
					{
						serializeReliableDataReceiveArgsCallback(t, dictionary);
					}
				}
		);
		return serializedReliableDataReceiveArgs;
	}

	/**
	 * The same args object may carry text, bytes or both, and each is written independently when
	 * non-null.
	 */
	static void serializeReliableDataReceiveArgsCallback(ReliableDataReceiveArgs reliableDataReceiveArgs, java.util.HashMap<String, String> dictionary)
	{
			if (reliableDataReceiveArgs.getChannel() != null) { HashMapExtensions.getItem(dictionary).put("channel", serializeReliableDataChannel(reliableDataReceiveArgs.getChannel())); }
			if (reliableDataReceiveArgs.getDataString() != null) { HashMapExtensions.getItem(dictionary).put("dataString", fm.Serializer.serializeString(reliableDataReceiveArgs.getDataString())); }
			// Binary data is base64-encoded before string serialization, because dictionary values
			// are strings.
			if (reliableDataReceiveArgs.getDataBytes() != null) { HashMapExtensions.getItem(dictionary).put("dataBytes", fm.Serializer.serializeString(fm.Crypto.base64Encode(reliableDataReceiveArgs.getDataBytes()))); }
	}

	public static String serializeVideoCaptureInitializeArgs(VideoCaptureInitializeArgs videoCaptureInitializeArgs)
	{
		// Serialize the object.
	String serializedVideoCaptureInitializeArgs = fm.Serializer.serializeObjectFast(videoCaptureInitializeArgs, new SerializeObjectCallback<VideoCaptureInitializeArgs>()
				{
					public void onSerializeObject(VideoCaptureInitializeArgs t, java.util.HashMap<String, String> dictionary)
					{
						serializeVideoCaptureInitializeArgsCallback(t, dictionary);
					}
				}
		);
		return serializedVideoCaptureInitializeArgs;
	}

	/**
	 * This writes the same keys that deserializeVideoCaptureInitializeArgsCallback reads. The
	 * device numbers are conditional, and the rest are always present.
	 */
	static void serializeVideoCaptureInitializeArgsCallback(VideoCaptureInitializeArgs videoCaptureInitializeArgs, java.util.HashMap<String, String> dictionary)
	{
			if (videoCaptureInitializeArgs.getDeviceNumber().getHasValue()) { HashMapExtensions.getItem(dictionary).put("deviceNumber", fm.Serializer.serializeInteger(new NullableInteger(videoCaptureInitializeArgs.getDeviceNumber().getValue()))); }
			HashMapExtensions.getItem(dictionary).put("width", fm.Serializer.serializeInteger(new NullableInteger(videoCaptureInitializeArgs.getWidth())));
			HashMapExtensions.getItem(dictionary).put("height", fm.Serializer.serializeInteger(new NullableInteger(videoCaptureInitializeArgs.getHeight())));
			HashMapExtensions.getItem(dictionary).put("frameRate", fm.Serializer.serializeInteger(new NullableInteger(videoCaptureInitializeArgs.getFrameRate())));
			HashMapExtensions.getItem(dictionary).put("clockRate", fm.Serializer.serializeInteger(new NullableInteger(videoCaptureInitializeArgs.getClockRate())));
			HashMapExtensions.getItem(dictionary).put("audio", fm.Serializer.serializeBoolean(new NullableBoolean(videoCaptureInitializeArgs.getAudio())));
			if (videoCaptureInitializeArgs.getAudioDeviceNumber().getHasValue()) { HashMapExtensions.getItem(dictionary).put("audioDeviceNumber", fm.Serializer.serializeInteger(new NullableInteger(videoCaptureInitializeArgs.getAudioDeviceNumber().getValue()))); }
			// Key order here differs from the reader's order. This does not matter, because values
			// are stored in a HashMap and matched by name.
			HashMapExtensions.getItem(dictionary).put("audioClockRate", fm.Serializer.serializeInteger(new NullableInteger(videoCaptureInitializeArgs.getAudioClockRate())));
			HashMapExtensions.getItem(dictionary).put("audioChannels", fm.Serializer.serializeInteger(new NullableInteger(videoCaptureInitializeArgs.getAudioChannels())));
	}

	public static String serializeVideoRenderInitializeArgs(VideoRenderInitializeArgs videoRenderInitializeArgs)
	{
		// Serialize the object.
	String serializedVideoRenderInitializeArgs = fm.Serializer.serializeObjectFast(videoRenderInitializeArgs, new SerializeObjectCallback<VideoRenderInitializeArgs>()
				{
					public void onSerializeObject(VideoRenderInitializeArgs t, java.util.HashMap<String, String> dictionary)
					{
						serializeVideoRenderInitializeArgsCallback(t, dictionary);
					}
				}
		);
		return serializedVideoRenderInitializeArgs;
	}

	/**
	 * Writes the single key read back by deserializeVideoRenderInitializeArgsCallback.
	 */
	static void serializeVideoRenderInitializeArgsCallback(VideoRenderInitializeArgs videoRenderInitializeArgs, java.util.HashMap<String, String> dictionary)
	{
			HashMapExtensions.getItem(dictionary).put("clockRate", fm.Serializer.serializeInteger(new NullableInteger(videoRenderInitializeArgs.getClockRate())));
	}

	/**
	 * Converts a VideoSource to "camera" or "screen", the inverse of deserializeVideoSource.
	 */
	public static String serializeVideoSource(VideoSource videoSource)
	{
		// Serialize the value.
	String videoSourceString = null;
		if (videoSource == VideoSource.Camera) { videoSourceString = "camera"; }
		else if (videoSource == VideoSource.Screen) { videoSourceString = "screen"; }
	// A null source leaves the string null before it reaches serializeString.
	String serializedVideoSource = fm.Serializer.serializeString(videoSourceString);
		return serializedVideoSource;
	}
}
