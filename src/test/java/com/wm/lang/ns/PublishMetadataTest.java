/*
 * Covers the publish metadata of a document type: EventDescription in its IData and Values forms,
 * protobuf descriptors read from its stored FileDescriptorSet bytes, and the EventId and EventTime
 * annotations, which write field paths into it. The order helper builds a record from IData whose
 * eventDescription entry makes it publishable and protobuf-backed, then adds the fields that
 * annotations point at. Error cases check the ServiceException message or key for bad paths, wrong
 * field kinds, records without publish metadata and null records.
 */
package com.wm.lang.ns;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.google.protobuf.DescriptorProtos.DescriptorProto;
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto;
import com.google.protobuf.DescriptorProtos.FileDescriptorProto;
import com.google.protobuf.DescriptorProtos.FileDescriptorSet;
import com.wm.app.b2b.client.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.resources.NSExceptionBundle;
import com.wm.util.Name;
import com.wm.util.Values;

class PublishMetadataTest {

    /** A publishable record pkg:Order {group1{key_id}, when(Date), n} with its descriptor bytes. */
    static NSRecord order(Namespace ns) {
        // The descriptor set holds one file in package pkg with an empty Order message, so the
        // record's descriptor resolves to pkg.Order.
        EventDescription ed = EventDescription.create(Name.create("pkg:Order"), 0, EventDescription.GUARANTEED);
        ed.setProtoBufDescriptorBytes(FileDescriptorSet.newBuilder().addFile(FileDescriptorProto.newBuilder()
            .setName("order.proto").setPackage("pkg").addMessageType(DescriptorProto.newBuilder().setName("Order")))
            .build().toByteArray());
        // node_nsName and eventDescription in the data set the record's name and its publish
        // metadata in one step.
        NSRecord rec = NSRecord.createRecord(ns, IDataFactory.create(new Object[][] {
            {"node_nsName", "pkg:Order"}, {"field_type", "record"}, {"eventDescription", ed.getAsData()}}));
        ((NSRecord)rec.addField("group1", 2, 0)).addField("key_id", 1, 0);
        // when is built from IData so that its wrapper type can be set; it is the field that
        // EventTime may point at.
        rec.addField(NSField.create(ns, IDataFactory.create(new Object[][] {
            {NSField.KEY_FIELD_NAME, "when"}, {NSField.KEY_FIELD_TYPE, "object"}, {NSField.KEY_FIELD_WRAPPER_TYPE, "9"}})));
        rec.addField("n", 3, 0);
        return rec;
    }

    @Test
    void publishMetadataAndAnnotations() throws Exception {
        EventDescription ed = EventDescription.create(Name.create("a:b"), 0, EventDescription.GUARANTEED);
        Values v = Values.use(ed.getAsData());
        // getAsData stores the type name, time to live, storage type and client validation as
        // strings, but enableProtoBuf as a Boolean.
        assertEquals("a:b", v.get("brokerEventTypeName"));
        assertEquals("0", v.get("timeToLive"));
        assertEquals("guaranteed", v.get("storageType"));
        assertEquals("true", v.get("clientValidation"));
        assertEquals(Boolean.TRUE, v.get("enableProtoBuf"));
        // Rebuilding from either IData or Values gives an equal description, compared through
        // toString.
        assertEquals(ed.toString(), EventDescription.create(ed.getAsData()).toString());
        assertEquals(ed.toString(), EventDescription.create(ed.getValues()).toString());

        NSRecord rec = order(new Namespace());
        assertTrue(rec.isPublishable());
        assertTrue(rec.isProtobuf());
        assertEquals("pkg.Order", rec.getProtoBufDescriptor().getFullName());
        // Descriptors are looked up by simple message name; an unknown name gives null rather than
        // an exception.
        assertEquals("pkg.Order", rec.getEventDescription().getProtoBufDescriptor("Order").getFullName());
        assertNull(rec.getEventDescription().getProtoBufDescriptor("Nope"));

        Annotation[] anns = rec.getAnnotations();
        // The first annotation is EventId and the second EventTime; setValue writes the path into
        // the event description, and the annotations read it back from there.
        anns[0].setValue("group1/key_id");
        anns[1].setValue("when");
        assertEquals("group1/key_id", rec.getEventDescription().getEventId());
        assertEquals("when", rec.getEventDescription().getEventTime());
        assertEquals("group1/key_id", rec.getAnnotations()[0].getValue());

        // An annotation on a path missing from the record throws, and the message names both the
        // annotation and the path.
        ServiceException e = assertThrows(ServiceException.class, () -> new Annotation(rec, "EventId").setValue("group1/x"));
        assertEquals("EventId - group1/x field not found in document type", e.getMessage());
    }

    @Test
    void descriptorSetWithImportsAndBadBytes() {
        // as a set is written with its imports: money.proto before order.proto, which imports it
        FileDescriptorProto money = FileDescriptorProto.newBuilder().setName("money.proto").setPackage("pkg")
            .addMessageType(DescriptorProto.newBuilder().setName("Money")).build();
        FileDescriptorProto order = FileDescriptorProto.newBuilder().setName("order.proto").setPackage("pkg").addDependency("money.proto")
            .addMessageType(DescriptorProto.newBuilder().setName("Order").addField(
                FieldDescriptorProto.newBuilder().setName("total").setNumber(1).setTypeName(".pkg.Money"))).build();
        EventDescription ed = EventDescription.create(Name.create("pkg:Order"), 0, EventDescription.GUARANTEED);
        // order.proto depends on money.proto, so total resolves to pkg.Money because the set
        // carries both files.
        ed.setProtoBufDescriptorBytes(FileDescriptorSet.newBuilder().addFile(money).addFile(order).build().toByteArray());
        assertEquals("pkg.Money", ed.getProtoBufDescriptor("Order").getFields().get(0).getMessageType().getFullName());
        // Bytes that do not parse are stored without error; the failure appears as a
        // RuntimeException on the next lookup.
        ed.setProtoBufDescriptorBytes(new byte[] {1, 2, 3});
        assertThrows(RuntimeException.class, () -> ed.getProtoBufDescriptor("Order"));
    }

    @Test
    void loadingDefaultsAndAnnotationErrors() {
        // Bad values fall back on load: the non-numeric time to live reads as 0, the unknown
        // storage type as VOLATILE, and upper-case "TRUE" as false.
        IData data = IDataFactory.create(new Object[][] {{"brokerEventTypeName", "a:b"}, {"timeToLive", "abc"},
            {"storageType", "often"}, {"clientValidation", "TRUE"}});
        EventDescription ed = EventDescription.create(data);
        assertEquals(0, ed.getTimeToLive());
        assertEquals(EventDescription.VOLATILE, ed.getStorageType());
        assertFalse(ed.isClientValidation());
        // Without an enableProtoBuf entry the description is not protobuf-backed and finds no
        // descriptor.
        assertFalse(ed.isUseProtoBuf());
        assertNull(ed.getProtoBufDescriptor("b"));

        NSRecord rec = order(new Namespace());
        // a String field for EventId, an object field holding a Date for EventTime
        for (String[] c : new String[][] {{"EventTime", "n"}, {"EventId", "group1"}, {"EventTime", "group1/key_id"}}) {
            ServiceException e = assertThrows(ServiceException.class, () -> new Annotation(rec, c[0]).setValue(c[1]));
            assertEquals(NSExceptionBundle.ANNOTATION_FIELD_NOT_VALID, e.getExceptionInfo().getKey(), c[1]);
        }
        // A record without publish metadata and a null record each fail with their own exception
        // key.
        ServiceException e = assertThrows(ServiceException.class, () -> new Annotation(new NSRecord(null), "EventId").setValue("a"));
        assertEquals(NSExceptionBundle.ANNOTATION_NSR_NOT_PUBLISHABLE, e.getExceptionInfo().getKey());
        e = assertThrows(ServiceException.class, () -> new Annotation(null, "EventId").setValue("a"));
        assertEquals(NSExceptionBundle.ANNOTATION_NSR_NOT_SPECIFIED, e.getExceptionInfo().getKey());
    }
}
