/*
 * Defines the protocol buffer message BlockBloomFilterPB, which carries a block Bloom filter's
 * size exponent, raw filter bytes, an always-false flag, a hash algorithm and a hash seed, along
 * with the descriptor setup the protobuf runtime needs. Bytes are decoded by PARSER, which runs
 * the private stream constructor; that constructor records each field it reads in the bitField0_
 * presence mask and keeps unrecognised tags as unknown fields. New messages are put together
 * through Builder, whose setters set the same presence bits that buildPartial copies into a fresh
 * message. writeTo, getSerializedSize, equals and hashCode all check those bits, so only fields
 * that are present are encoded or compared. The static block at the end builds the descriptors
 * from the Hash and PbUtil descriptors and must have run before any reflective access.
 */
package org.apache.kudu;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import org.apache.kudu.shaded.com.google.protobuf.AbstractParser;
import org.apache.kudu.shaded.com.google.protobuf.ByteString;
import org.apache.kudu.shaded.com.google.protobuf.CodedInputStream;
import org.apache.kudu.shaded.com.google.protobuf.CodedOutputStream;
import org.apache.kudu.shaded.com.google.protobuf.Descriptors;
import org.apache.kudu.shaded.com.google.protobuf.ExtensionRegistry;
import org.apache.kudu.shaded.com.google.protobuf.ExtensionRegistryLite;
import org.apache.kudu.shaded.com.google.protobuf.GeneratedMessageV3;
import org.apache.kudu.shaded.com.google.protobuf.Internal;
import org.apache.kudu.shaded.com.google.protobuf.InvalidProtocolBufferException;
import org.apache.kudu.shaded.com.google.protobuf.Message;
import org.apache.kudu.shaded.com.google.protobuf.MessageOrBuilder;
import org.apache.kudu.shaded.com.google.protobuf.Parser;
import org.apache.kudu.shaded.com.google.protobuf.UnknownFieldSet;

/**
 * Holder for the BlockBloomFilterPB message type and its file descriptor; the private constructor
 * keeps it from being instantiated, so all members are used statically.
 */
public final class BlockBloomFilter {
  private BlockBloomFilter() {}
  /**
   * Declares no extensions of its own, so there is nothing to add to the registry and the body is
   * empty.
   */
  public static void registerAllExtensions(
      ExtensionRegistryLite registry) {
  }

  public static void registerAllExtensions(
      ExtensionRegistry registry) {
    // The cast picks the lite overload, so both overloads share the same (empty) registration.
    registerAllExtensions(
        (ExtensionRegistryLite) registry);
  }
  /**
   * Read-only view shared by the immutable message and its Builder, so code can read the five
   * fields and their presence flags from either one; each has* method reports whether the field
   * was set, and each getter returns a default value when it was not.
   */
  public interface BlockBloomFilterPBOrBuilder extends
      // @@protoc_insertion_point(interface_extends:kudu.BlockBloomFilterPB)
      MessageOrBuilder {

    /**
     * <pre>
     * The log2 size of the filter (in bytes).
     * </pre>
     *
     * <code>optional int32 log_space_bytes = 1;</code>
     */
    boolean hasLogSpaceBytes();
    /**
     * <pre>
     * The log2 size of the filter (in bytes).
     * </pre>
     *
     * <code>optional int32 log_space_bytes = 1;</code>
     */
    int getLogSpaceBytes();

    /**
     * <pre>
     * The bloom filter data.
     * </pre>
     *
     * <code>optional bytes bloom_data = 2 [.kudu.REDACT = true];</code>
     */
    boolean hasBloomData();
    /**
     * <pre>
     * The bloom filter data.
     * </pre>
     *
     * <code>optional bytes bloom_data = 2 [.kudu.REDACT = true];</code>
     */
    ByteString getBloomData();

    /**
     * <pre>
     * Whether the filter matches nothing.
     * </pre>
     *
     * <code>optional bool always_false = 3;</code>
     */
    boolean hasAlwaysFalse();
    /**
     * <pre>
     * Whether the filter matches nothing.
     * </pre>
     *
     * <code>optional bool always_false = 3;</code>
     */
    boolean getAlwaysFalse();

    /**
     * <pre>
     * The hash algorithm used when adding/searching the filter.
     * </pre>
     *
     * <code>optional .kudu.HashAlgorithm hash_algorithm = 4 [default = FAST_HASH];</code>
     */
    boolean hasHashAlgorithm();
    /**
     * <pre>
     * The hash algorithm used when adding/searching the filter.
     * </pre>
     *
     * <code>optional .kudu.HashAlgorithm hash_algorithm = 4 [default = FAST_HASH];</code>
     */
    Hash.HashAlgorithm getHashAlgorithm();

    /**
     * <pre>
     * The hash seed used when adding/searching the filter.
     * </pre>
     *
     * <code>optional uint32 hash_seed = 5 [default = 0];</code>
     */
    boolean hasHashSeed();
    /**
     * <pre>
     * The hash seed used when adding/searching the filter.
     * </pre>
     *
     * <code>optional uint32 hash_seed = 5 [default = 0];</code>
     */
    int getHashSeed();
  }
  /**
   * Protobuf type {@code kudu.BlockBloomFilterPB}
   */
  public  static final class BlockBloomFilterPB extends
      GeneratedMessageV3 implements
      // @@protoc_insertion_point(message_implements:kudu.BlockBloomFilterPB)
      BlockBloomFilterPBOrBuilder {
    private static final long serialVersionUID = 0L;
    // Use BlockBloomFilterPB.newBuilder() to construct.
    private BlockBloomFilterPB(GeneratedMessageV3.Builder<?> builder) {
      super(builder);
    }
    /**
     * Sets the field defaults that an unset field reports: empty bytes for bloom_data and the enum
     * number 3 for hash_algorithm; log_space_bytes, always_false and hash_seed keep Java's zero
     * and false.
     */
    private BlockBloomFilterPB() {
      bloomData_ = ByteString.EMPTY;
      hashAlgorithm_ = 3;
    }

    /**
     * Called by the protobuf runtime when it needs a blank instance; the parameter only selects
     * this overload and is not read.
     */
    @Override
    @SuppressWarnings({"unused"})
    protected Object newInstance(
        UnusedPrivateParameter unused) {
      return new BlockBloomFilterPB();
    }

    /**
     * Unknown fields are kept so that tags this type does not recognise are written back out
     * unchanged by writeTo.
     */
    @Override
    public final UnknownFieldSet
    getUnknownFields() {
      return this.unknownFields;
    }
    /**
     * Parsing constructor used only by PARSER: it reads tags until end of input or an end-group
     * tag, storing each known field and setting its presence bit.
     */
    private BlockBloomFilterPB(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      this();
      // A registry is required even though this message declares no extensions, because
      // parseUnknownField receives it.
      if (extensionRegistry == null) {
        throw new NullPointerException();
      }
      int mutable_bitField0_ = 0;
      UnknownFieldSet.Builder unknownFields =
          UnknownFieldSet.newBuilder();
      try {
        boolean done = false;
        // Fields may arrive in any order and may repeat; for a repeated scalar field the last
        // value read wins, since each case simply overwrites the field.
        while (!done) {
          int tag = input.readTag();
          switch (tag) {
            // Tag 0 is what readTag returns at the end of the input, so it ends the loop normally.
            case 0:
              done = true;
              break;
            // Any tag that no case matches is copied into unknownFields; parseUnknownField returns
            // false on an end-group tag, which also stops the loop.
            default: {
              if (!parseUnknownField(
                  input, unknownFields, extensionRegistry, tag)) {
                done = true;
              }
              break;
            }
            // A tag is the field number shifted left by three, ORed with the wire type: (1 << 3) |
            // 0 = 8 is field 1 as a varint, and likewise 24, 32 and 40 are fields 3, 4 and 5 as
            // varints.
            case 8: {
              bitField0_ |= 0x00000001;
              logSpaceBytes_ = input.readInt32();
              break;
            }
            // 18 is (2 << 3) | 2: field 2 as a length-delimited byte string.
            case 18: {
              bitField0_ |= 0x00000002;
              bloomData_ = input.readBytes();
              break;
            }
            case 24: {
              bitField0_ |= 0x00000004;
              alwaysFalse_ = input.readBool();
              break;
            }
            case 32: {
              // The enum is read as a raw number first, because a number that Hash.HashAlgorithm
              // does not know must not become the field value.
              int rawValue = input.readEnum();
                @SuppressWarnings("deprecation")
              Hash.HashAlgorithm value = Hash.HashAlgorithm.valueOf(rawValue);
              if (value == null) {
                // An unrecognised enum number is kept as an unknown varint field 4, so the
                // presence bit stays clear and getHashAlgorithm reports the default; the number is
                // still written out again through unknownFields.
                unknownFields.mergeVarintField(4, rawValue);
              } else {
                bitField0_ |= 0x00000008;
                hashAlgorithm_ = rawValue;
              }
              break;
            }
            case 40: {
              bitField0_ |= 0x00000010;
              // readUInt32 returns a Java int, so seeds above 2147483647 come back negative; for
              // example 4294967295 reads as -1, with the same bits.
              hashSeed_ = input.readUInt32();
              break;
            }
          }
        }
      } catch (InvalidProtocolBufferException e) {
        // The partly filled message is attached to the exception so callers such as
        // Builder.mergeFrom can still merge the fields that were read.
        throw e.setUnfinishedMessage(this);
      } catch (IOException e) {
        // Plain I/O failures are wrapped so that callers only see InvalidProtocolBufferException,
        // which also carries the partial message.
        throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
      } finally {
        // Runs on success and on failure alike, so unknownFields is never left unset even when
        // parsing throws.
        this.unknownFields = unknownFields.build();
        makeExtensionsImmutable();
      }
    }
    public static final Descriptors.Descriptor
        getDescriptor() {
      return BlockBloomFilter.internal_static_kudu_BlockBloomFilterPB_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      // Binds the reflective accessors on first use; the call returns the same shared table each
      // time.
      return BlockBloomFilter.internal_static_kudu_BlockBloomFilterPB_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              BlockBloomFilterPB.class, BlockBloomFilterPB.Builder.class);
    }

    /**
     * Presence mask shared by all five fields: 0x01 log_space_bytes, 0x02 bloom_data, 0x04
     * always_false, 0x08 hash_algorithm, 0x10 hash_seed.
     */
    private int bitField0_;
    public static final int LOG_SPACE_BYTES_FIELD_NUMBER = 1;
    private int logSpaceBytes_;
    /**
     * <pre>
     * The log2 size of the filter (in bytes).
     * </pre>
     *
     * <code>optional int32 log_space_bytes = 1;</code>
     */
    @Override
    public boolean hasLogSpaceBytes() {
      return ((bitField0_ & 0x00000001) != 0);
    }
    /**
     * <pre>
     * The log2 size of the filter (in bytes).
     * </pre>
     *
     * <code>optional int32 log_space_bytes = 1;</code>
     */
    @Override
    public int getLogSpaceBytes() {
      // Returns 0 when the field is unset, so hasLogSpaceBytes is the only way to tell an unset
      // field from an explicit 0.
      return logSpaceBytes_;
    }

    public static final int BLOOM_DATA_FIELD_NUMBER = 2;
    private ByteString bloomData_;
    /**
     * <pre>
     * The bloom filter data.
     * </pre>
     *
     * <code>optional bytes bloom_data = 2 [.kudu.REDACT = true];</code>
     */
    @Override
    public boolean hasBloomData() {
      return ((bitField0_ & 0x00000002) != 0);
    }
    /**
     * <pre>
     * The bloom filter data.
     * </pre>
     *
     * <code>optional bytes bloom_data = 2 [.kudu.REDACT = true];</code>
     */
    @Override
    public ByteString getBloomData() {
      // Never null: an unset field returns the empty ByteString set in the constructor or copied
      // in buildPartial.
      return bloomData_;
    }

    public static final int ALWAYS_FALSE_FIELD_NUMBER = 3;
    private boolean alwaysFalse_;
    /**
     * <pre>
     * Whether the filter matches nothing.
     * </pre>
     *
     * <code>optional bool always_false = 3;</code>
     */
    @Override
    public boolean hasAlwaysFalse() {
      return ((bitField0_ & 0x00000004) != 0);
    }
    /**
     * <pre>
     * Whether the filter matches nothing.
     * </pre>
     *
     * <code>optional bool always_false = 3;</code>
     */
    @Override
    public boolean getAlwaysFalse() {
      // Returns false when unset; hasAlwaysFalse separates that from an explicit false.
      return alwaysFalse_;
    }

    public static final int HASH_ALGORITHM_FIELD_NUMBER = 4;
    /**
     * Kept as the raw enum number rather than the enum object, so that writeTo, equals and
     * hashCode can work on the number directly.
     */
    private int hashAlgorithm_;
    /**
     * <pre>
     * The hash algorithm used when adding/searching the filter.
     * </pre>
     *
     * <code>optional .kudu.HashAlgorithm hash_algorithm = 4 [default = FAST_HASH];</code>
     */
    @Override
    public boolean hasHashAlgorithm() {
      return ((bitField0_ & 0x00000008) != 0);
    }
    /**
     * <pre>
     * The hash algorithm used when adding/searching the filter.
     * </pre>
     *
     * <code>optional .kudu.HashAlgorithm hash_algorithm = 4 [default = FAST_HASH];</code>
     */
    @Override
    public Hash.HashAlgorithm getHashAlgorithm() {
        @SuppressWarnings("deprecation")
      Hash.HashAlgorithm result = Hash.HashAlgorithm.valueOf(hashAlgorithm_);
      // Falls back to FAST_HASH when the stored number has no matching enum constant, so the
      // getter never returns null.
      return result == null ? Hash.HashAlgorithm.FAST_HASH : result;
    }

    public static final int HASH_SEED_FIELD_NUMBER = 5;
    private int hashSeed_;
    /**
     * <pre>
     * The hash seed used when adding/searching the filter.
     * </pre>
     *
     * <code>optional uint32 hash_seed = 5 [default = 0];</code>
     */
    @Override
    public boolean hasHashSeed() {
      return ((bitField0_ & 0x00000010) != 0);
    }
    /**
     * <pre>
     * The hash seed used when adding/searching the filter.
     * </pre>
     *
     * <code>optional uint32 hash_seed = 5 [default = 0];</code>
     */
    @Override
    public int getHashSeed() {
      // Returns the raw bits of the unsigned 32-bit seed; use Integer.toUnsignedLong when the
      // unsigned value is needed.
      return hashSeed_;
    }

    /**
     * Three-state cache: -1 means not checked yet, 1 means initialized, 0 means not initialized.
     */
    private byte memoizedIsInitialized = -1;
    @Override
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized == 1) return true;
      if (isInitialized == 0) return false;

      // No field of this message is required, so the check always succeeds and the result is
      // cached as 1.
      memoizedIsInitialized = 1;
      return true;
    }

    @Override
    public void writeTo(CodedOutputStream output)
                        throws IOException {
      // Fields are written in field-number order and only when their presence bit is set, so an
      // unset field costs no bytes even if it holds a non-default value.
      if (((bitField0_ & 0x00000001) != 0)) {
        output.writeInt32(1, logSpaceBytes_);
      }
      if (((bitField0_ & 0x00000002) != 0)) {
        output.writeBytes(2, bloomData_);
      }
      if (((bitField0_ & 0x00000004) != 0)) {
        output.writeBool(3, alwaysFalse_);
      }
      if (((bitField0_ & 0x00000008) != 0)) {
        output.writeEnum(4, hashAlgorithm_);
      }
      if (((bitField0_ & 0x00000010) != 0)) {
        output.writeUInt32(5, hashSeed_);
      }
      // Unknown fields go last, after all known fields, which keeps tags from newer senders intact
      // on a round trip.
      unknownFields.writeTo(output);
    }

    @Override
    public int getSerializedSize() {
      // memoizedSize is -1 until the first call; after that the cached total is returned without
      // walking the fields again.
      int size = memoizedSize;
      if (size != -1) return size;

      size = 0;
      if (((bitField0_ & 0x00000001) != 0)) {
        // Each compute*Size call counts the tag and the encoded value; for example log_space_bytes
        // = 5 costs 1 tag byte plus 1 varint byte, 2 in total.
        size += CodedOutputStream
          .computeInt32Size(1, logSpaceBytes_);
      }
      if (((bitField0_ & 0x00000002) != 0)) {
        size += CodedOutputStream
          .computeBytesSize(2, bloomData_);
      }
      if (((bitField0_ & 0x00000004) != 0)) {
        size += CodedOutputStream
          .computeBoolSize(3, alwaysFalse_);
      }
      if (((bitField0_ & 0x00000008) != 0)) {
        size += CodedOutputStream
          .computeEnumSize(4, hashAlgorithm_);
      }
      if (((bitField0_ & 0x00000010) != 0)) {
        size += CodedOutputStream
          .computeUInt32Size(5, hashSeed_);
      }
      size += unknownFields.getSerializedSize();
      memoizedSize = size;
      return size;
    }

    @Override
    public boolean equals(final Object obj) {
      // Same object short-circuits; for a different type, equality is left to the superclass.
      if (obj == this) {
       return true;
      }
      if (!(obj instanceof BlockBloomFilterPB)) {
        return super.equals(obj);
      }
      BlockBloomFilterPB other = (BlockBloomFilterPB) obj;

      // Presence must match before values are compared, so an unset field and a field set to its
      // default value make two messages unequal.
      if (hasLogSpaceBytes() != other.hasLogSpaceBytes()) return false;
      if (hasLogSpaceBytes()) {
        if (getLogSpaceBytes()
            != other.getLogSpaceBytes()) return false;
      }
      if (hasBloomData() != other.hasBloomData()) return false;
      if (hasBloomData()) {
        if (!getBloomData()
            .equals(other.getBloomData())) return false;
      }
      if (hasAlwaysFalse() != other.hasAlwaysFalse()) return false;
      if (hasAlwaysFalse()) {
        if (getAlwaysFalse()
            != other.getAlwaysFalse()) return false;
      }
      if (hasHashAlgorithm() != other.hasHashAlgorithm()) return false;
      if (hasHashAlgorithm()) {
        // Compares raw enum numbers rather than getHashAlgorithm results, which keeps messages
        // apart even when their numbers both map to the FAST_HASH fallback.
        if (hashAlgorithm_ != other.hashAlgorithm_) return false;
      }
      if (hasHashSeed() != other.hasHashSeed()) return false;
      if (hasHashSeed()) {
        if (getHashSeed()
            != other.getHashSeed()) return false;
      }
      // Unknown fields take part in equality, so two messages that differ only in unrecognised
      // tags are unequal.
      if (!unknownFields.equals(other.unknownFields)) return false;
      return true;
    }

    @Override
    public int hashCode() {
      // 0 doubles as "not yet computed", so a hash that works out to exactly 0 is recomputed on
      // every call.
      if (memoizedHashCode != 0) {
        return memoizedHashCode;
      }
      // Each present field mixes in its field number, then its value; for example with only
      // log_space_bytes = 5 set, after the descriptor step h becomes 37h + 1 and then 53 times
      // that plus 5, with int overflow wrapping silently.
      int hash = 41;
      hash = (19 * hash) + getDescriptor().hashCode();
      if (hasLogSpaceBytes()) {
        hash = (37 * hash) + LOG_SPACE_BYTES_FIELD_NUMBER;
        hash = (53 * hash) + getLogSpaceBytes();
      }
      if (hasBloomData()) {
        hash = (37 * hash) + BLOOM_DATA_FIELD_NUMBER;
        hash = (53 * hash) + getBloomData().hashCode();
      }
      if (hasAlwaysFalse()) {
        hash = (37 * hash) + ALWAYS_FALSE_FIELD_NUMBER;
        hash = (53 * hash) + Internal.hashBoolean(
            getAlwaysFalse());
      }
      if (hasHashAlgorithm()) {
        hash = (37 * hash) + HASH_ALGORITHM_FIELD_NUMBER;
        // Mixes in the raw enum number, to match how equals compares this field.
        hash = (53 * hash) + hashAlgorithm_;
      }
      if (hasHashSeed()) {
        hash = (37 * hash) + HASH_SEED_FIELD_NUMBER;
        hash = (53 * hash) + getHashSeed();
      }
      hash = (29 * hash) + unknownFields.hashCode();
      memoizedHashCode = hash;
      return hash;
    }

    public static BlockBloomFilterPB parseFrom(
        ByteBuffer data)
        throws InvalidProtocolBufferException {
      // Every parseFrom overload hands the input to PARSER and, through it, to the stream
      // constructor; if fields are missing it returns a message with defaults rather than failing.
      return PARSER.parseFrom(data);
    }
    public static BlockBloomFilterPB parseFrom(
        ByteBuffer data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static BlockBloomFilterPB parseFrom(
        ByteString data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static BlockBloomFilterPB parseFrom(
        ByteString data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static BlockBloomFilterPB parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static BlockBloomFilterPB parseFrom(
        byte[] data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static BlockBloomFilterPB parseFrom(InputStream input)
        throws IOException {
      // The InputStream and CodedInputStream overloads go through parseWithIOException so that
      // underlying I/O errors surface as IOException rather than wrapped protocol errors.
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static BlockBloomFilterPB parseFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }
    public static BlockBloomFilterPB parseDelimitedFrom(InputStream input)
        throws IOException {
      // The delimited form first reads a varint length prefix and then parses exactly that many
      // bytes, so several messages can be read one after another from the same stream.
      return GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input);
    }
    public static BlockBloomFilterPB parseDelimitedFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    public static BlockBloomFilterPB parseFrom(
        CodedInputStream input)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static BlockBloomFilterPB parseFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder() {
      // A new builder starts from the shared default instance, so every field begins unset.
      return DEFAULT_INSTANCE.toBuilder();
    }
    public static Builder newBuilder(BlockBloomFilterPB prototype) {
      // Copies only the fields that are present in prototype, along with its unknown fields.
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    @Override
    public Builder toBuilder() {
      // The default instance has no fields to copy, so a bare Builder is returned; any other
      // message is merged into a new builder.
      return this == DEFAULT_INSTANCE
          ? new Builder() : new Builder().mergeFrom(this);
    }

    @Override
    protected Builder newBuilderForType(
        BuilderParent parent) {
      // Builders created with a parent are used when this message sits inside another message's
      // builder; onChanged then reports edits to that parent.
      Builder builder = new Builder(parent);
      return builder;
    }
    /**
     * Protobuf type {@code kudu.BlockBloomFilterPB}
     */
    public static final class Builder extends
        GeneratedMessageV3.Builder<Builder> implements
        // @@protoc_insertion_point(builder_implements:kudu.BlockBloomFilterPB)
        BlockBloomFilterPBOrBuilder {
      public static final Descriptors.Descriptor
          getDescriptor() {
        return BlockBloomFilter.internal_static_kudu_BlockBloomFilterPB_descriptor;
      }

      @Override
      protected FieldAccessorTable
          internalGetFieldAccessorTable() {
        // The builder uses the same accessor table as the message, so reflective reads and writes
        // on a builder map to the same five fields.
        return BlockBloomFilter.internal_static_kudu_BlockBloomFilterPB_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                BlockBloomFilterPB.class, BlockBloomFilterPB.Builder.class);
      }

      // Construct using org.apache.kudu.BlockBloomFilter.BlockBloomFilterPB.newBuilder()
      private Builder() {
        maybeForceBuilderInitialization();
      }

      private Builder(
          BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
      }
      private void maybeForceBuilderInitialization() {
        if (GeneratedMessageV3
                .alwaysUseFieldBuilders) {
        }
      }
      @Override
      public Builder clear() {
        // Puts every field back to the default the message constructor uses, including enum number
        // 3, and clears every presence bit so nothing is written until set again.
        super.clear();
        logSpaceBytes_ = 0;
        bitField0_ = (bitField0_ & ~0x00000001);
        bloomData_ = ByteString.EMPTY;
        bitField0_ = (bitField0_ & ~0x00000002);
        alwaysFalse_ = false;
        bitField0_ = (bitField0_ & ~0x00000004);
        hashAlgorithm_ = 3;
        bitField0_ = (bitField0_ & ~0x00000008);
        hashSeed_ = 0;
        bitField0_ = (bitField0_ & ~0x00000010);
        return this;
      }

      @Override
      public Descriptors.Descriptor
          getDescriptorForType() {
        return BlockBloomFilter.internal_static_kudu_BlockBloomFilterPB_descriptor;
      }

      @Override
      public BlockBloomFilterPB getDefaultInstanceForType() {
        return BlockBloomFilterPB.getDefaultInstance();
      }

      @Override
      public BlockBloomFilterPB build() {
        // isInitialized always returns true here, so build and buildPartial give the same result;
        // the check only matters for types that have required fields.
        BlockBloomFilterPB result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      @Override
      public BlockBloomFilterPB buildPartial() {
        // Copies the builder's state into a new message and translates the presence bits one at a
        // time, so only bits for known fields reach the message.
        BlockBloomFilterPB result = new BlockBloomFilterPB(this);
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) != 0)) {
          result.logSpaceBytes_ = logSpaceBytes_;
          to_bitField0_ |= 0x00000001;
        }
        if (((from_bitField0_ & 0x00000002) != 0)) {
          to_bitField0_ |= 0x00000002;
        }
        // bloomData_ is copied whatever its presence bit says; when unset it is the empty
        // ByteString, so the message getter still returns a non-null value.
        result.bloomData_ = bloomData_;
        if (((from_bitField0_ & 0x00000004) != 0)) {
          result.alwaysFalse_ = alwaysFalse_;
          to_bitField0_ |= 0x00000004;
        }
        if (((from_bitField0_ & 0x00000008) != 0)) {
          to_bitField0_ |= 0x00000008;
        }
        // hashAlgorithm_ is likewise copied unconditionally, so an unset field carries the
        // builder's default number 3 into the message.
        result.hashAlgorithm_ = hashAlgorithm_;
        if (((from_bitField0_ & 0x00000010) != 0)) {
          result.hashSeed_ = hashSeed_;
          to_bitField0_ |= 0x00000010;
        }
        // Written last, after all values are in place, so the new message's has* methods reflect
        // exactly the fields set on the builder.
        result.bitField0_ = to_bitField0_;
        onBuilt();
        return result;
      }

      @Override
      public Builder clone() {
        return super.clone();
      }
      @Override
      public Builder setField(
          Descriptors.FieldDescriptor field,
          Object value) {
        // setField, clearField, clearOneof and the repeated-field methods only narrow the return
        // type to Builder; the superclass does the reflective work through the accessor table.
        return super.setField(field, value);
      }
      @Override
      public Builder clearField(
          Descriptors.FieldDescriptor field) {
        return super.clearField(field);
      }
      @Override
      public Builder clearOneof(
          Descriptors.OneofDescriptor oneof) {
        return super.clearOneof(oneof);
      }
      @Override
      public Builder setRepeatedField(
          Descriptors.FieldDescriptor field,
          int index, Object value) {
        return super.setRepeatedField(field, index, value);
      }
      @Override
      public Builder addRepeatedField(
          Descriptors.FieldDescriptor field,
          Object value) {
        return super.addRepeatedField(field, value);
      }
      @Override
      public Builder mergeFrom(Message other) {
        // A message of the same type goes to the typed merge, which copies fields directly; any
        // other Message is merged reflectively by the superclass.
        if (other instanceof BlockBloomFilterPB) {
          return mergeFrom((BlockBloomFilterPB)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      public Builder mergeFrom(BlockBloomFilterPB other) {
        // Merging the shared default instance changes nothing, so the method returns at once
        // without calling onChanged.
        if (other == BlockBloomFilterPB.getDefaultInstance()) return this;
        // Only fields present in other overwrite this builder; fields unset in other leave this
        // builder's values as they are.
        if (other.hasLogSpaceBytes()) {
          setLogSpaceBytes(other.getLogSpaceBytes());
        }
        if (other.hasBloomData()) {
          setBloomData(other.getBloomData());
        }
        if (other.hasAlwaysFalse()) {
          setAlwaysFalse(other.getAlwaysFalse());
        }
        if (other.hasHashAlgorithm()) {
          // Goes through the enum getter, so other's raw number becomes the matching enum constant
          // before it is stored again.
          setHashAlgorithm(other.getHashAlgorithm());
        }
        if (other.hasHashSeed()) {
          setHashSeed(other.getHashSeed());
        }
        // Unknown fields are merged rather than replaced, so unrecognised tags from both sides are
        // kept.
        this.mergeUnknownFields(other.unknownFields);
        onChanged();
        return this;
      }

      @Override
      public final boolean isInitialized() {
        // The builder has no required fields to check, so this always returns true.
        return true;
      }

      @Override
      public Builder mergeFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
        // Parses into a separate message and then merges it, so the fields already in the builder
        // stay unless the input sets them.
        BlockBloomFilterPB parsedMessage = null;
        try {
          parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
          // On a parse failure the fields read before the error are recovered from the exception
          // and merged in the finally block before the error is rethrown.
          parsedMessage = (BlockBloomFilterPB) e.getUnfinishedMessage();
          throw e.unwrapIOException();
        } finally {
          if (parsedMessage != null) {
            mergeFrom(parsedMessage);
          }
        }
        return this;
      }
      /**
       * Builder's own presence mask, with the same bit layout as the message's bitField0_.
       */
      private int bitField0_;

      private int logSpaceBytes_ ;
      /**
       * <pre>
       * The log2 size of the filter (in bytes).
       * </pre>
       *
       * <code>optional int32 log_space_bytes = 1;</code>
       */
      @Override
      public boolean hasLogSpaceBytes() {
        return ((bitField0_ & 0x00000001) != 0);
      }
      /**
       * <pre>
       * The log2 size of the filter (in bytes).
       * </pre>
       *
       * <code>optional int32 log_space_bytes = 1;</code>
       */
      @Override
      public int getLogSpaceBytes() {
        return logSpaceBytes_;
      }
      /**
       * <pre>
       * The log2 size of the filter (in bytes).
       * </pre>
       *
       * <code>optional int32 log_space_bytes = 1;</code>
       */
      public Builder setLogSpaceBytes(int value) {
        // Sets the presence bit along with the value, so even an explicit 0 is written out and
        // reported by hasLogSpaceBytes.
        bitField0_ |= 0x00000001;
        logSpaceBytes_ = value;
        onChanged();
        return this;
      }
      /**
       * <pre>
       * The log2 size of the filter (in bytes).
       * </pre>
       *
       * <code>optional int32 log_space_bytes = 1;</code>
       */
      public Builder clearLogSpaceBytes() {
        // Clearing both drops the presence bit and restores 0, so the getter and has* agree after
        // the call.
        bitField0_ = (bitField0_ & ~0x00000001);
        logSpaceBytes_ = 0;
        onChanged();
        return this;
      }

      private ByteString bloomData_ = ByteString.EMPTY;
      /**
       * <pre>
       * The bloom filter data.
       * </pre>
       *
       * <code>optional bytes bloom_data = 2 [.kudu.REDACT = true];</code>
       */
      @Override
      public boolean hasBloomData() {
        return ((bitField0_ & 0x00000002) != 0);
      }
      /**
       * <pre>
       * The bloom filter data.
       * </pre>
       *
       * <code>optional bytes bloom_data = 2 [.kudu.REDACT = true];</code>
       */
      @Override
      public ByteString getBloomData() {
        return bloomData_;
      }
      /**
       * <pre>
       * The bloom filter data.
       * </pre>
       *
       * <code>optional bytes bloom_data = 2 [.kudu.REDACT = true];</code>
       */
      public Builder setBloomData(ByteString value) {
        // Null is rejected up front; the field becomes unset through clearBloomData instead.
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000002;
        bloomData_ = value;
        onChanged();
        return this;
      }
      /**
       * <pre>
       * The bloom filter data.
       * </pre>
       *
       * <code>optional bytes bloom_data = 2 [.kudu.REDACT = true];</code>
       */
      public Builder clearBloomData() {
        bitField0_ = (bitField0_ & ~0x00000002);
        // Restores the value held by the default instance, which is the empty ByteString.
        bloomData_ = getDefaultInstance().getBloomData();
        onChanged();
        return this;
      }

      private boolean alwaysFalse_ ;
      /**
       * <pre>
       * Whether the filter matches nothing.
       * </pre>
       *
       * <code>optional bool always_false = 3;</code>
       */
      @Override
      public boolean hasAlwaysFalse() {
        return ((bitField0_ & 0x00000004) != 0);
      }
      /**
       * <pre>
       * Whether the filter matches nothing.
       * </pre>
       *
       * <code>optional bool always_false = 3;</code>
       */
      @Override
      public boolean getAlwaysFalse() {
        return alwaysFalse_;
      }
      /**
       * <pre>
       * Whether the filter matches nothing.
       * </pre>
       *
       * <code>optional bool always_false = 3;</code>
       */
      public Builder setAlwaysFalse(boolean value) {
        bitField0_ |= 0x00000004;
        alwaysFalse_ = value;
        onChanged();
        return this;
      }
      /**
       * <pre>
       * Whether the filter matches nothing.
       * </pre>
       *
       * <code>optional bool always_false = 3;</code>
       */
      public Builder clearAlwaysFalse() {
        bitField0_ = (bitField0_ & ~0x00000004);
        alwaysFalse_ = false;
        onChanged();
        return this;
      }

      /**
       * Starts at the same enum number 3 the message constructor uses, so an untouched builder and
       * an empty message report the same algorithm.
       */
      private int hashAlgorithm_ = 3;
      /**
       * <pre>
       * The hash algorithm used when adding/searching the filter.
       * </pre>
       *
       * <code>optional .kudu.HashAlgorithm hash_algorithm = 4 [default = FAST_HASH];</code>
       */
      @Override
      public boolean hasHashAlgorithm() {
        return ((bitField0_ & 0x00000008) != 0);
      }
      /**
       * <pre>
       * The hash algorithm used when adding/searching the filter.
       * </pre>
       *
       * <code>optional .kudu.HashAlgorithm hash_algorithm = 4 [default = FAST_HASH];</code>
       */
      @Override
      public Hash.HashAlgorithm getHashAlgorithm() {
          @SuppressWarnings("deprecation")
        Hash.HashAlgorithm result = Hash.HashAlgorithm.valueOf(hashAlgorithm_);
        return result == null ? Hash.HashAlgorithm.FAST_HASH : result;
      }
      /**
       * <pre>
       * The hash algorithm used when adding/searching the filter.
       * </pre>
       *
       * <code>optional .kudu.HashAlgorithm hash_algorithm = 4 [default = FAST_HASH];</code>
       */
      public Builder setHashAlgorithm(Hash.HashAlgorithm value) {
        // Null is rejected; clearHashAlgorithm is the way to return to the default.
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= 0x00000008;
        // Stores the enum's wire number, so only constants of Hash.HashAlgorithm can be set
        // through the builder.
        hashAlgorithm_ = value.getNumber();
        onChanged();
        return this;
      }
      /**
       * <pre>
       * The hash algorithm used when adding/searching the filter.
       * </pre>
       *
       * <code>optional .kudu.HashAlgorithm hash_algorithm = 4 [default = FAST_HASH];</code>
       */
      public Builder clearHashAlgorithm() {
        bitField0_ = (bitField0_ & ~0x00000008);
        // Goes back to number 3 and clears the presence bit, so the field is left out of the
        // output again.
        hashAlgorithm_ = 3;
        onChanged();
        return this;
      }

      private int hashSeed_ ;
      /**
       * <pre>
       * The hash seed used when adding/searching the filter.
       * </pre>
       *
       * <code>optional uint32 hash_seed = 5 [default = 0];</code>
       */
      @Override
      public boolean hasHashSeed() {
        return ((bitField0_ & 0x00000010) != 0);
      }
      /**
       * <pre>
       * The hash seed used when adding/searching the filter.
       * </pre>
       *
       * <code>optional uint32 hash_seed = 5 [default = 0];</code>
       */
      @Override
      public int getHashSeed() {
        return hashSeed_;
      }
      /**
       * <pre>
       * The hash seed used when adding/searching the filter.
       * </pre>
       *
       * <code>optional uint32 hash_seed = 5 [default = 0];</code>
       */
      public Builder setHashSeed(int value) {
        // Any int is accepted; negative values stand for unsigned seeds from 2147483648 up to
        // 4294967295, and writeUInt32 writes them with those same bits.
        bitField0_ |= 0x00000010;
        hashSeed_ = value;
        onChanged();
        return this;
      }
      /**
       * <pre>
       * The hash seed used when adding/searching the filter.
       * </pre>
       *
       * <code>optional uint32 hash_seed = 5 [default = 0];</code>
       */
      public Builder clearHashSeed() {
        bitField0_ = (bitField0_ & ~0x00000010);
        hashSeed_ = 0;
        onChanged();
        return this;
      }
      @Override
      public final Builder setUnknownFields(
          final UnknownFieldSet unknownFields) {
        // Only narrows the return type; the superclass replaces the builder's unknown fields with
        // the given set.
        return super.setUnknownFields(unknownFields);
      }

      @Override
      public final Builder mergeUnknownFields(
          final UnknownFieldSet unknownFields) {
        // Only narrows the return type; the given set is combined with the unknown fields already
        // held.
        return super.mergeUnknownFields(unknownFields);
      }


      // @@protoc_insertion_point(builder_scope:kudu.BlockBloomFilterPB)
    }

    // @@protoc_insertion_point(class_scope:kudu.BlockBloomFilterPB)
    private static final BlockBloomFilterPB DEFAULT_INSTANCE;
    static {
      // One shared empty message whose fields all hold the constructor defaults with no presence
      // bits set; newBuilder, toBuilder and mergeFrom use its identity to take shortcuts.
      DEFAULT_INSTANCE = new BlockBloomFilterPB();
    }

    public static BlockBloomFilterPB getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    /**
     * Parser used by every static parseFrom; parsePartialFrom runs the stream constructor, and the
     * required-field check layered on top by the library always passes here.
     */
    @Deprecated public static final Parser<BlockBloomFilterPB>
        PARSER = new AbstractParser<BlockBloomFilterPB>() {
      @Override
      public BlockBloomFilterPB parsePartialFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        // Each parse builds a new message, so one PARSER instance can serve any number of parses.
        return new BlockBloomFilterPB(input, extensionRegistry);
      }
    };

    /**
     * Preferred way to get the parser, since the PARSER field is marked deprecated.
     */
    public static Parser<BlockBloomFilterPB> parser() {
      return PARSER;
    }

    @Override
    public Parser<BlockBloomFilterPB> getParserForType() {
      return PARSER;
    }

    @Override
    public BlockBloomFilterPB getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
    }

  }

  /**
   * Descriptor and accessor table for the single message type, filled in once by the static block
   * below.
   */
  private static final Descriptors.Descriptor
    internal_static_kudu_BlockBloomFilterPB_descriptor;
  private static final
    GeneratedMessageV3.FieldAccessorTable
      internal_static_kudu_BlockBloomFilterPB_fieldAccessorTable;

  /**
   * Returns the file-level descriptor built in the static block; it is null only if that block has
   * not completed.
   */
  public static Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  private static  Descriptors.FileDescriptor
      descriptor;
  static {
    // Serialized descriptor of the proto definition, split into string chunks, and handed as is to
    // the protobuf runtime to rebuild the descriptor.
    String[] descriptorData = {
      "\n\"kudu/util/block_bloom_filter.proto\022\004ku" +
      "du\032\024kudu/util/hash.proto\032\027kudu/util/pb_u" +
      "til.proto\"\253\001\n\022BlockBloomFilterPB\022\027\n\017log_" +
      "space_bytes\030\001 \001(\005\022\030\n\nbloom_data\030\002 \001(\014B\004\210" +
      "\265\030\001\022\024\n\014always_false\030\003 \001(\b\0226\n\016hash_algor" +
      "ithm\030\004 \001(\0162\023.kudu.HashAlgorithm:\tFAST_HA" +
      "SH\022\024\n\thash_seed\030\005 \001(\r:\0010B\021\n\017org.apache." +
      "kudu"
    };
    // The descriptor is built against the Hash and PbUtil descriptors because the message refers
    // to the HashAlgorithm enum and to an option declared there.
    descriptor = Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new Descriptors.FileDescriptor[] {
          Hash.getDescriptor(),
          PbUtil.getDescriptor(),
        });
    // Index 0 is the first message type in the file; BlockBloomFilterPB is the only message class
    // nested here.
    internal_static_kudu_BlockBloomFilterPB_descriptor =
      getDescriptor().getMessageTypes().get(0);
    // Property names must follow field-number order, so "LogSpaceBytes" binds to field 1 and
    // "HashSeed" to field 5 for reflective access.
    internal_static_kudu_BlockBloomFilterPB_fieldAccessorTable = new
      GeneratedMessageV3.FieldAccessorTable(
        internal_static_kudu_BlockBloomFilterPB_descriptor,
        new String[] { "LogSpaceBytes", "BloomData", "AlwaysFalse", "HashAlgorithm", "HashSeed", });
    // A registry holding PbUtil.rEDACT lets the runtime read the custom option on bloom_data as a
    // typed extension rather than an unknown field.
    ExtensionRegistry registry =
        ExtensionRegistry.newInstance();
    registry.add(org.apache.kudu.PbUtil.rEDACT);
    // Reinterprets the descriptor's options with that registry in place, so reflective code can
    // read the option marked on bloom_data.
    Descriptors.FileDescriptor
        .internalUpdateFileDescriptor(descriptor, registry);
    // Touching both dependency descriptors makes sure their classes have finished static
    // initialization once this block completes.
    org.apache.kudu.Hash.getDescriptor();
    org.apache.kudu.PbUtil.getDescriptor();
  }

  // @@protoc_insertion_point(outer_class_scope)
}
