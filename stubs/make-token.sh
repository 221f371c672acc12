#!/bin/bash
# Stand-in for the smart card: a SoftHSM2 token "Firma" (PIN 12345678) in the folder given as argument, with two
# signing keys and their certificates: Mario Rossi (id 01) and Anna Bianchi (id 02).
# Use it with SOFTHSM2_CONF=<folder>/softhsm2.conf. A token already made is kept.
set -e
dir=$(realpath -m "${1:?uso: make-token.sh cartella}")
[ -f "$dir/softhsm2.conf" ] && exit 0
mkdir -p "$dir/tokens"
echo "directories.tokendir = $dir/tokens" > "$dir/softhsm2.conf.new"
export SOFTHSM2_CONF=$dir/softhsm2.conf.new
softhsm2-util --init-token --free --label Firma --pin 12345678 --so-pin 87654321 > /dev/null
for signer in "01 RSSMRA80A01H501U Mario Rossi" "02 BNCNNA85B41F205X Anna Bianchi"; do
	read -r id codfisc name <<< "$signer"
	openssl req -x509 -newkey rsa:2048 -nodes -sha256 -days 365 -keyout "$dir/key$id.pem" -out "$dir/cert$id.pem" \
		-subj "/C=IT/serialNumber=TINIT-$codfisc/CN=$name" -addext "keyUsage=critical,nonRepudiation" 2> /dev/null
	openssl pkcs8 -topk8 -nocrypt -in "$dir/key$id.pem" -out "$dir/key$id.p8.pem"
	openssl x509 -in "$dir/cert$id.pem" -outform DER -out "$dir/cert$id.der"
	softhsm2-util --import "$dir/key$id.p8.pem" --token Firma --label "Firma $name" --id "$id" --pin 12345678 > /dev/null
	pkcs11-tool --module /usr/lib/softhsm/libsofthsm2.so --token-label Firma --login --pin 12345678 \
		--write-object "$dir/cert$id.der" --type cert --id "$id" --label "Firma $name" > /dev/null
	rm "$dir/key$id.pem" "$dir/key$id.p8.pem"
done
mv "$dir/softhsm2.conf.new" "$dir/softhsm2.conf"
