/*
 * Reads two XML configs and serves lookups from them to the rest of the pipeline. init parses
 * config/bi.xml into platform and channel mappings, numbered field-index models and per-log-type
 * settings. It then parses config/bilogs.xml into per-log LogModule field rules, and only after
 * that builds the enabled MysqlSink and KuduSink, each flushed by its own single-thread scheduler.
 * The maps are filled during init and afterwards only read by the public getters, so init must
 * finish before any lookup or getLogHandler call. stop shuts the schedulers down and then stops
 * the sinks.
 */
package com.fennolor.keel.realtime;

import com.fennolor.keel.realtime.db.sink.KuduSink;
import com.fennolor.keel.realtime.db.sink.MysqlSink;
import com.fennolor.keel.realtime.db.sink.SinkTask;
import com.fennolor.keel.realtime.handler.LogHandler;
import com.fennolor.keel.realtime.model.FieldModule;
import com.fennolor.keel.realtime.model.FieldType;
import com.fennolor.keel.realtime.model.LogModule;
import com.fennolor.keel.realtime.model.ModeType;
import com.fennolor.keel.realtime.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RealTimeLogHandlerManager {

  /**
   * Created eagerly when the class loads; every caller shares this one instance through
   * getInstance, so the maps below are process-wide.
   */
  static final RealTimeLogHandlerManager instance = new RealTimeLogHandlerManager();

  private MysqlSink mysqlSink;
  private KuduSink kuduSink;
  /**
   * One thread per sink means flush runs of the same sink never overlap. Both executors exist even
   * when their sink is disabled, so stop can shut them down unconditionally.
   */
  private final ScheduledThreadPoolExecutor mysqlSinkScheduler = new ScheduledThreadPoolExecutor(1);
  private final ScheduledThreadPoolExecutor kuduSinkScheduler = new ScheduledThreadPoolExecutor(1);

  private final char separator = '|';

  //平台
  private String defaultPlatform;
  private final Set<String> validPlatform = new HashSet<>();
  private final Map<String, String> platformMap = new HashMap<>();

  //全渠道
  private String defaultChannel;
  private final Set<String> validChannel = new HashSet<>();
  private final Map<String, String> channelMap = new HashMap<>();

  //日志mysql模型定义，对应bi.xml的models
  private int defaultModelId;
  /**
   * Model id to a map of field name to field index. getBiChannel treats these indexes as 1-based
   * by subtracting 1 before reading a field list.
   */
  private final Map<Integer, Map<String, Integer>> models = new HashMap<>();
  /**
   * Every log name declared in the logs section of bi.xml; isHandling reads it and both sinks
   * receive it in their init.
   */
  private final Set<String> logTypes = new HashSet<>();
  /**
   * Log names marked noKudu="true"; handed to the KuduSink constructor.
   */
  private final Set<String> noKuduLogTypes = new HashSet<>();
  /**
   * Log name to its model id, which is defaultModelId when the log has no modelId attribute.
   */
  private final Map<String, Integer> logType2Models = new HashMap<>();

  //日志字段映射，对应bi.xml的logs
  private final Map<String, List<String>> logType2ChannelFields = new HashMap<>();
  /**
   * Log name to a map of channel to replacement field names, built from the replace attribute;
   * every log in bi.xml gets an entry, possibly an empty one.
   */
  private final Map<String, Map<String, String[]>> logType2ReplaceFields = new HashMap<>();

  //日志kudu模型定义，对应bilogs.xml
  private final Map<String, LogModule> biLogModels = new HashMap<>();

  /**
   * Order matters: initHandlers passes logTypes and noKuduLogTypes to the sinks, and only
   * loadBiXml fills those sets. Any parse or validation error propagates and leaves the sinks
   * unbuilt.
   */
  public void init() throws Exception {
    loadBiXml("config/bi.xml");
    loadBiLogsXml("config/bilogs.xml");
    initHandlers();
  }

  private void initHandlers() throws Exception {
    if (Config.getInstance().isSinkMysqlOpen()) {
      mysqlSink = new MysqlSink();
      mysqlSink.init(logTypes);
      // Fixed delay of 30 seconds both before the first run and between the end of one run and the
      // start of the next, passing the configured record limit to each task.
      mysqlSinkScheduler.scheduleWithFixedDelay(
          new SinkTask(Config.getInstance().getSinkRecordLimit(), mysqlSink), 30, 30, TimeUnit.SECONDS);
    }
    if (Config.getInstance().isSinkKuduOpen()) {
      // Unlike MysqlSink, KuduSink also receives the noKudu log types.
      kuduSink = new KuduSink(noKuduLogTypes);
      kuduSink.init(logTypes);
      kuduSinkScheduler.scheduleWithFixedDelay(
          new SinkTask(Config.getInstance().getSinkRecordLimit(), kuduSink), 30, 30, TimeUnit.SECONDS);
    }
  }


  private void loadBiXml(String filename) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // 不解析外部实体
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    Document doc = factory.newDocumentBuilder().parse(filename);
    Element root = doc.getDocumentElement();
    NodeList platformList = root.getElementsByTagName("platforms");
    // getElementsByTagName searches the whole tree, so exactly one platforms element anywhere in
    // the file is required; having none also fails here.
    if (platformList.getLength() != 1) {
      throw new IllegalArgumentException(
          String.format("RealTimeLogHandlerManager.loadBiXml@duplicate platforms tag|platforms_tag=%d", platformList.getLength()));
    }
    //平台
    Node platforms = platformList.item(0);
    // Node type 1 is DOM's ELEMENT_NODE; this check skips whitespace text, comments and other
    // non-element nodes.
    if (1 == platforms.getNodeType()) {
      defaultPlatform = ((Element) platforms).getAttribute("default");
      // getAttribute returns an empty string for a missing attribute, so an absent default fails
      // here as well.
      if (defaultPlatform == null || defaultPlatform.isEmpty()) {
        throw new IllegalArgumentException(
            String.format("RealTimeLogHandlerManager.loadBiXml@platform default value invalid|platform=%s", defaultPlatform));
      }

      NodeList childNodes = platforms.getChildNodes();
      for (int i = 0, len = childNodes.getLength(); i < len; i++) {
        Node platform = childNodes.item(i);
        // Each child element's key becomes a valid platform and maps to its val; a repeated key
        // keeps the later val.
        if (1 == platform.getNodeType()) {
          validPlatform.add(((Element) platform).getAttribute("key"));
          platformMap.put(((Element) platform).getAttribute("key"), ((Element) platform).getAttribute("val"));
        }
      }
    }

    //全渠道
    NodeList channelList = root.getElementsByTagName("channels");
    if (channelList.getLength() != 1) {
      throw new IllegalArgumentException(
          String.format("RealTimeLogHandlerManager.loadBiXml@duplicate channels tag|channels_tag=%d", channelList.getLength()));
    }
    Node channels = channelList.item(0);
    if (1 == channels.getNodeType()) {
      defaultChannel = ((Element) channels).getAttribute("default");
      if (defaultChannel == null || defaultChannel.isEmpty()) {
        throw new IllegalArgumentException(
            String.format("RealTimeLogHandlerManager.loadBiXml@channel default value invalid|channel=%s", defaultChannel));
      }

      NodeList childNodes = channels.getChildNodes();
      for (int i = 0, len = childNodes.getLength(); i < len; i++) {
        Node channel = childNodes.item(i);
        if (1 == channel.getNodeType()) {
          String channelKey = ((Element) channel).getAttribute("key");
          channelMap.put(channelKey, ((Element) channel).getAttribute("val"));
          // channelMap keeps the whole key, but only the second underscore-separated part is
          // recorded as a valid channel. For example, key "k1_k2_k3" is mapped in full and adds
          // "k2" to validChannel, while a key with no second part throws.
          String[] channelKeyArray = channelKey.split("_");
          if (channelKeyArray.length < 2) {
            throw new RuntimeException(
                String.format("RealTimeLogHandlerManager.loadBiXml@channel key length must > 2|key=%s", channelKey));
          }
          validChannel.add(channelKeyArray[1]);
        }
      }
    }

    //模型
    NodeList modelList = root.getElementsByTagName("models");
    if (modelList.getLength() != 1) {
      throw new IllegalArgumentException(
          String.format("RealTimeLogHandlerManager.loadBiXml@models tag must be 1|models_tag=%d", modelList.getLength()));
    }
    Node models = modelList.item(0);
    if (1 == models.getNodeType()) {
      NodeList childNodes = models.getChildNodes();
      for (int i = 0, len = childNodes.getLength(); i < len; i++) {
        Node model = childNodes.item(i);
        if (1 == model.getNodeType()) {
          // A missing id reads as an empty string, so both that case and a non-numeric id throw
          // NumberFormatException.
          Integer modelId = Integer.valueOf(((Element) model).getAttribute("id"));
          if (this.models.containsKey(modelId)) {
            throw new IllegalArgumentException(
                String.format("RealTimeLogHandlerManager.loadBiXml@duplicate model id|model_id=%d", modelId));
          }
          Map<String, Integer> logModel = new HashMap<>();
          this.models.put(modelId, logModel);
          NodeList fields = model.getChildNodes();
          for (int j = 0, length = fields.getLength(); j < length; j++) {
            Node field = fields.item(j);
            if (1 == field.getNodeType()) {
              // Each child element of a model is one field: its tag name is the field name and its
              // text content is the index, so <uid>3</uid> maps uid to 3.
              String fieldName = field.getNodeName();
              int fieldIndex = Integer.parseInt(field.getTextContent());
              // Within one model, both names and indexes must be unique, so two fields can't claim
              // the same position.
              if (logModel.containsKey(fieldName) || logModel.containsValue(fieldIndex)) {
                throw new IllegalArgumentException(
                    String.format("RealTimeLogHandlerManager.loadBiXml@duplicate log field name or index|name=%s|index=%d|fields=%s"
                        , fieldName, fieldIndex, logModel));
              }
              logModel.put(fieldName, fieldIndex);
            }
          }
        }
      }
    }

    //日志
    NodeList logList = root.getElementsByTagName("logs");
    if (logList.getLength() != 1) {
      throw new IllegalArgumentException(
          String.format("RealTimeLogHandlerManager.loadBiXml@logs tag must be 1|logs_tag=%d", logList.getLength()));
    }
    Node logs = logList.item(0);
    if (1 == logs.getNodeType()) {
      // Models are parsed above, which lets the default model id be checked against them here;
      // this section order must stay.
      defaultModelId = Integer.parseInt(((Element) logs).getAttribute("defModelId"));
      if (!this.models.containsKey(defaultModelId)) {
        throw new IllegalArgumentException(
            String.format("RealTimeLogHandlerManager.loadBiXml@logs default model id not exist|def_model_id=%d", defaultModelId));
      }
      //按照models节点加载日志
      NodeList childNodes = logs.getChildNodes();
      for (int i = 0, len = childNodes.getLength(); i < len; i++) {
        Node log = childNodes.item(i);
        if (1 == log.getNodeType()) {
          String logName = ((Element) log).getAttribute("name");
          // logTypes only grows at the end of each iteration, so it holds the names seen so far
          // and catches a repeated name.
          if (logTypes.contains(logName)) {
            throw new IllegalArgumentException(
                String.format("RealTimeLogHandlerManager.loadBiXml@duplicate log name|log_name=%s|log_types=%s", logName, logTypes));
          }

          // An empty or absent modelId attribute means the log uses defaultModelId.
          int logModelId = ((Element) log).getAttribute("modelId").isEmpty() ? defaultModelId : Integer
              .parseInt(((Element) log).getAttribute("modelId"));
          if (!this.models.containsKey(logModelId)) {
            throw new IllegalArgumentException(
                String.format("RealTimeLogHandlerManager.loadBiXml@log model id not exist|log_model_id=%d|model_ids=%s"
                    , logModelId, this.models.keySet()));
          }

          //处理全渠道映射字段
          String channelFields = ((Element) log).getAttribute("channels");
          if (channelFields != null && !channelFields.isEmpty()) {
            // The channels attribute lists field names separated by semicolons, so "a;b" gives [a,
            // b]. getBiChannel joins the values of these fields in this order.
            List<String> fields = new ArrayList<>(Arrays.asList(channelFields.split(";")));
            logType2ChannelFields.put(logName, fields);
          }

          //处理替换字段
          String replace = ((Element) log).getAttribute("replace");
          // The map is stored even when replace is empty, so getLogReplaceMap returns a non-null
          // map for every log from bi.xml and null for other names.
          Map<String, String[]> replaceMap = new HashMap<>();
          logType2ReplaceFields.put(logName, replaceMap);
          if (replace != null && !replace.isEmpty()) {
            String[] replaceList = replace.split(",");
            for (String replaceInfo : replaceList) {
              // Entries are comma-separated channel:fields pairs whose fields are separated by
              // semicolons. For example, "c1:f1;f2,c2:f3" gives c1→[f1,f2] and c2→[f3]; an entry
              // that does not split into exactly two parts on ':' is skipped.
              String[] replaceFieldInfo = replaceInfo.split(":");
              if (replaceFieldInfo.length == 2) {
                String channel = replaceFieldInfo[0];
                String replaceField = replaceFieldInfo[1];
                replaceMap.put(channel, replaceField.split(";"));
              }
            }
          }

          //处理不需要outputKudu的logType
          String noKudu = ((Element) log).getAttribute("noKudu");
          // Only the exact lowercase string "true" marks the log as noKudu.
          if (Boolean.TRUE.toString().equals(noKudu)) {
            noKuduLogTypes.add(logName);
          }

          logTypes.add(logName);
          logType2Models.put(logName, logModelId);
        }
      }
    }
  }

  private void loadBiLogsXml(String filePath) throws Exception {
    File fileXml = new File(filePath);
    if (!fileXml.exists()) {
      throw new RuntimeException("RealTimeLogHandlerManager.loadBiLogsXml@bilogs.xml not exist|filePath=" + filePath);
    }

    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // 不解析外部实体
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    Document doc = factory.newDocumentBuilder().parse(filePath);
    Element root = doc.getDocumentElement();
    // Collects bean elements at any depth in document order; a later bean with the same name
    // replaces the earlier LogModule in biLogModels.
    NodeList beanList = root.getElementsByTagName("bean");
    int beanLen = beanList.getLength();
    for (int i = 0; i < beanLen; i++) {
      Node bean = beanList.item(i);
      if (1 == bean.getNodeType()) {
        LogModule logModule = new LogModule();
        String logName = ((Element) bean).getAttribute("name");
        biLogModels.put(logName, logModule);
        logModule.setName(logName);
        // Searches only the descendants of this bean, and fields are added in document order.
        NodeList fieldList = ((Element) bean).getElementsByTagName("field");
        int fieldLen = fieldList.getLength();
        for (int j = 0; j < fieldLen; j++) {
          Node field = fieldList.item(j);
          if (1 == field.getNodeType()) {
            FieldModule fieldModule = new FieldModule();
            logModule.getFields().add(fieldModule);
            fieldModule.setName(((Element) field).getAttribute("name"));
            String fieldType = ((Element) field).getAttribute("type");
            // Both int and bigint map to INT, and datetime maps to DATETIME; any other type, or a
            // missing one, falls back to STRING.
            switch (fieldType) {
              case "int":
              case "bigint":
                fieldModule.setType(FieldType.INT);
                break;
              case "datetime":
                fieldModule.setType(FieldType.DATETIME);
                break;
              default:
                fieldModule.setType(FieldType.STRING);
                break;
            }
            // The index attribute is required: a missing one reads as an empty string and throws
            // NumberFormatException.
            fieldModule.setIndex(Integer.parseInt(((Element) field).getAttribute("index")));
            // Only the exact string "true" sets notNull or abandoned; any other value, or a
            // missing one, means false.
            fieldModule.setNotNull("true".equals(((Element) field).getAttribute("not-null")));
            fieldModule.setAbandoned("true".equals(((Element) field).getAttribute("abandoned")));

            //loading mode
            String modeType = ((Element) field).getAttribute("mode");
            // The mode attribute selects how the value attribute is read. min and max take one
            // integer, range takes "min,max", and enum, exclude and and take a comma list. An
            // unknown or missing mode becomes NONE and ignores value.
            switch (modeType) {
              case "min":
                fieldModule.setMode(ModeType.MIN);
                String minAttr = ((Element) field).getAttribute("value");
                if (minAttr.isEmpty()) {
                  throw new RuntimeException(
                      String.format("RealTimeLogHandlerManager.loadBiLogsXml@min mode must have value attribute|bean=%s|field=%s",
                          logModule.getName(), fieldModule.getName()));
                }
                fieldModule.setRangeMin(Integer.parseInt(minAttr));
                break;
              case "max":
                fieldModule.setMode(ModeType.MAX);
                String maxAttr = ((Element) field).getAttribute("value");
                if (maxAttr.isEmpty()) {
                  throw new RuntimeException(
                      String.format("RealTimeLogHandlerManager.loadBiLogsXml@max mode must have value attribute|bean=%s|field=%s",
                          logModule.getName(), fieldModule.getName()));
                }
                fieldModule.setRangeMax(Integer.parseInt(maxAttr));
                break;
              case "range":
                fieldModule.setMode(ModeType.RANGE);
                String rangeAttr = ((Element) field).getAttribute("value");
                if (rangeAttr.isEmpty()) {
                  throw new RuntimeException(
                      String.format("RealTimeLogHandlerManager.loadBiLogsXml@range mode must have value attribute|bean=%s|field=%s",
                          logModule.getName(), fieldModule.getName()));
                }
                List<String> rangeValues = Utils.splitString(rangeAttr, ',');
                // Exactly two parts are required, and min may not exceed max, so "1,10" is
                // accepted and "10,1" throws below.
                if (rangeValues.size() != 2) {
                  throw new RuntimeException(
                      String.format("RealTimeLogHandlerManager.loadBiLogsXml@range value format must be x,x|bean=%s|field=%s|value=%s",
                          logModule.getName(), fieldModule.getName(), rangeAttr));
                }
                int rangeMin = Integer.parseInt(rangeValues.get(0));
                int rangeMax = Integer.parseInt(rangeValues.get(1));
                if (rangeMin > rangeMax) {
                  throw new RuntimeException(
                      String.format("RealTimeLogHandlerManager.loadBiLogsXml@range min is larger than max|bean=%s|field=%s|min=%d|max=%d",
                          logModule.getName(), fieldModule.getName(), rangeMin, rangeMax));
                }
                fieldModule.setRangeMin(rangeMin);
                fieldModule.setRangeMax(rangeMax);
                break;
              case "enum":
                fieldModule.setMode(ModeType.ENUM);
                String enumAttr = ((Element) field).getAttribute("value");
                if (enumAttr.isEmpty()) {
                  throw new RuntimeException(
                      String.format("RealTimeLogHandlerManager.loadBiLogsXml@enum mode must have value attribute|bean=%s|field=%s",
                          logModule.getName(), fieldModule.getName()));
                }
                List<String> enumValues = Utils.splitString(enumAttr, ',');
                if (enumValues.isEmpty()) {
                  throw new RuntimeException(
                      String.format("RealTimeLogHandlerManager.loadBiLogsXml@enum value must be more than 1|bean=%s|field=%s|value=%s",
                          logModule.getName(), fieldModule.getName(), enumAttr));
                }
                // exclude and and below fill the same values list, so only the mode set on the
                // field tells these lists apart.
                for (String enumValue : enumValues) {
                  fieldModule.getValues().add(enumValue);
                }
                break;
              case "exclude":
                fieldModule.setMode(ModeType.EXCLUDE);
                String excludeAttr = ((Element) field).getAttribute("value");
                if (excludeAttr.isEmpty()) {
                  throw new RuntimeException(
                      String.format("RealTimeLogHandlerManager.loadBiLogsXml@exclude mode must have value attribute|bean=%s|field=%s",
                          logModule.getName(), fieldModule.getName()));
                }
                List<String> excludeValues = Utils.splitString(excludeAttr, ',');
                if (excludeValues.isEmpty()) {
                  throw new RuntimeException(
                      String.format("RealTimeLogHandlerManager.loadBiLogsXml@exclude value must be more than 1|bean=%s|field=%s|value=%s",
                          logModule.getName(), fieldModule.getName(), excludeAttr));
                }
                for (String excludeValue : excludeValues) {
                  fieldModule.getValues().add(excludeValue);
                }
                break;
              case "and":
                fieldModule.setMode(ModeType.AND);
                String andAttr = ((Element) field).getAttribute("value");
                if (andAttr.isEmpty()) {
                  throw new RuntimeException(
                      String.format("RealTimeLogHandlerManager.loadBiLogsXml@and mode must have value attribute|bean=%s|field=%s",
                          logModule.getName(), fieldModule.getName()));
                }
                List<String> andValues = Utils.splitString(andAttr, ',');
                if (andValues.isEmpty()) {
                  throw new RuntimeException(
                      String.format("RealTimeLogHandlerManager.loadBiLogsXml@and value must be more than 1|bean=%s|field=%s|value=%s",
                          logModule.getName(), fieldModule.getName(), andAttr));
                }
                for (String andValue : andValues) {
                  fieldModule.getValues().add(andValue);
                }
                break;
              default:
                fieldModule.setMode(ModeType.NONE);
                break;
            }
          }
        }
      }
    }
  }

  public static RealTimeLogHandlerManager getInstance() {
    return instance;
  }

  public char getSeparator() {
    return separator;
  }

  /**
   * True only for log names declared in the logs section of bi.xml.
   */
  public boolean isHandling(String logType) {
    return logTypes.contains(logType);
  }

  public LogModule getLogModel(String logType) {
    return biLogModels.get(logType);
  }

  /**
   * Unknown log types fall back to the default model, and every model id reached here was checked
   * during loading, so the model lookup succeeds after init. The result is null when that model
   * lacks fieldName.
   */
  public Integer getFieldIndex(String logType, String fieldName) {
    Integer modelId = logType2Models.get(logType);
    if (modelId == null) {
      modelId = defaultModelId;
    }
    return models.get(modelId).get(fieldName);
  }

  /**
   * Builds a channel key by joining with underscores the values of the log's channel fields, each
   * read from the 0-based fields list at its model index minus 1, then maps that key through
   * channelMap. For example, channel fields [a, b] at indexes 2 and 4 with fields [p, x, q, y]
   * read x and y, giving key "x_y". An unmapped key yields defaultChannel, and a log without a
   * channels attribute yields null.
   */
  public String getBiChannel(String logType, List<String> fields) {
    List<String> channelFields = logType2ChannelFields.get(logType);
    if (channelFields == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder();
    for (String field : channelFields) {
      String val = fields.get(getFieldIndex(logType, field) - 1);
      sb.append("_").append(val);
    }
    // substring(1) drops the underscore added before the first value.
    String biChannel = channelMap.get(sb.substring(1));
    return biChannel == null ? defaultChannel : biChannel;
  }

  public String getBiPlatform(String platform) {
    String biPlatform = platformMap.get(platform);
    // Unknown platforms, including null, map to defaultPlatform.
    return biPlatform == null ? defaultPlatform : biPlatform;
  }

  public Map<String, String[]> getLogReplaceMap(String logType) {
    return logType2ReplaceFields.get(logType);
  }

  /**
   * Always looks up the default model, whatever the log type.
   */
  public int getDefaultModelIndex(String fieldName) {
    return models.get(defaultModelId).get(fieldName);
  }

  /**
   * Matches against the second underscore-separated part of each channel key, not the full key.
   */
  public boolean validChannel(String channel) {
    return validChannel.contains(channel);
  }

  public boolean validPlatform(String platform) {
    return validPlatform.contains(platform);
  }

  /**
   * MysqlSink is asked first, and KuduSink only when the MySQL sink is off or returns no handler
   * for the type; the result is null when neither sink supplies one.
   */
  public LogHandler getLogHandler(String logType) {
    LogHandler logHandler = null;
    if (Config.getInstance().isSinkMysqlOpen()) {
      logHandler = mysqlSink.getLogHandler(logType);
    }
    if (logHandler == null && Config.getInstance().isSinkKuduOpen()) {
      return kuduSink.getLogHandler(logType);
    }
    return logHandler;
  }

  public MysqlSink getMysqlSink() {
    return mysqlSink;
  }

  public KuduSink getKuduSink() {
    return kuduSink;
  }

  /**
   * Schedulers shut down before the sinks stop, so no new delayed flush starts afterwards;
   * shutdown does not interrupt a flush already running. A sink is null here if it was disabled or
   * never built.
   */
  public void stop() {
    mysqlSinkScheduler.shutdown();
    kuduSinkScheduler.shutdown();
    if (mysqlSink != null) {
      mysqlSink.stop();
    }
    if (kuduSink != null) {
      kuduSink.stop();
    }
  }

}
