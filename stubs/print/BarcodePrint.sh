#!/bin/sh
# Stand-in for the label print program that the client starts (BarcodePrint.exe on the Windows
# clients), which these machines lack; setting wms.barcodePrint points the client at this file.
# It takes what the client hands the program, one Key=Value an argument: PrinterName (the
# printer), LabelName (the label template), TextN and BarCodeN/BarcodeN (the template's fields),
# and prints the label in the plainest form: a text file, one argument a line, in the printer's
# folder under $LABEL_DIR (default ./labels, of the client's working folder). Exits 0 when the
# label is written, 2 when no template is named (nothing to print).
dir=${LABEL_DIR:-labels}
printer=default
template=
for a in "$@"; do
    case "$a" in
        PrinterName=*) printer=${a#PrinterName=} ;;
        LabelName=*) template=${a#LabelName=} ;;
    esac
done
if [ -z "$template" ]; then
    echo "BarcodePrint: no LabelName, nothing printed" >&2
    exit 2
fi
mkdir -p "$dir/$printer" || exit 3
f="$dir/$printer/$(date +%Y%m%d-%H%M%S-%N).txt"
printf '%s\n' "$@" > "$f" || exit 3
echo "$f"
